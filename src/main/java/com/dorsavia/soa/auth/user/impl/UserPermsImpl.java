/*
 * Answers permission queries for one user from a map of permission name to the entity names it is
 * limited to. The user and groups are only held and returned, while every permission query reads
 * that map. A null or empty entity set counts as a permission with no entity list.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.UserPerms;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Permissions associated with a single user.
 */
public class UserPermsImpl implements UserPerms {
	private final User user;
	private final Set<Group> groups;
	private final Map<String, Set<String>> permissions;

	public UserPermsImpl(final User user, final Set<Group> groups, final Map<String, Set<String>> permissions) {
		this.user = user;
		this.groups = groups;
		this.permissions = permissions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public User getUser() {
		return user;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Permission> getPermissions() {
		return permissions.entrySet().stream().flatMap(e -> {
			final Set<String> value = e.getValue();
			if (value != null && !value.isEmpty()) {
				// Each entity under a key gives one PermImpl. A key with a null or empty set gives
				// a single PermImpl built from the key alone.
				return value.stream().map(entity -> new PermImpl(e.getKey(), true, entity, e.getKey()));
			} else {
				return Stream.of(new PermImpl(e.getKey()));
			}
		}).collect(Collectors.toList());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getPermissionStrings() {
		return permissions.entrySet().stream().flatMap(e -> {
			final Set<String> value = e.getValue();
			if (value != null && !value.isEmpty()) {
				// Key "read" with {"a","b"} gives "read-a" and "read-b", while a key with no
				// entities gives just "read".
				return value.stream().map(entity -> e.getKey() + '-' + entity);
			} else {
				return Stream.of(e.getKey());
			}
		}).collect(Collectors.toSet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPermission(final String perm) {
		// Only checks that the key is present, so it is true even when the key is limited to some
		// entities.
		return permissions.containsKey(perm);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPermissionOn(final String perm, final String entity) {
		final Set<String> args = permissions.get(perm);
		// An empty set or a "*" entry grants any entity. A missing key, or one mapped to null,
		// gives false.
		return args != null && (args.isEmpty() || args.contains(entity) || args.contains("*"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getPermArguments(final String perm) {
		final Set<String> args = permissions.get(perm);
		if (args == null) {
			return Collections.emptySet();
		} else {
			// The stored set is returned as is.
			return args;
		}
	}

	@Override
	public Collection<Group> getGroups() {
		return groups;
	}

	@Override
	public String toString() {
		return "User(" + user.getId() + ':' + user.getLogin() + ')';
	}
}
