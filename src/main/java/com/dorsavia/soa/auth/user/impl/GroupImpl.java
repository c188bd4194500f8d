/*
 * A named, labelled user group holding a set of Permission objects, with a technical flag. Jackson
 * can build it from name, label, technical and a "permissions" list of PermImpl. The copy
 * constructor copies another Group's fields and permissions. Set membership relies on Permission's
 * equals and hashCode, so adding a duplicate has no effect.
 */
package com.dorsavia.soa.auth.user.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.Permission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class GroupImpl implements Group {

    private final String name;
    private final String label;
    private final boolean technical;
    /**
     * Declared as a HashSet but built as a LinkedHashSet, so permissions added through the
     * constructors and add methods keep their insertion order.
     */
    private HashSet<Permission> perms = new LinkedHashSet<>();

    @JsonCreator
    public GroupImpl(@JsonProperty("name")String name,@JsonProperty("label") String label,@JsonProperty("technical") boolean technical) {
        this.name = name;
        this.label = label;
        this.technical = technical;
    }

    public GroupImpl(Group group) {
        name = group.getName();
        label = group.getLabel();
        technical = group.isTechnical();
        // Copies the source's permissions into this group's own set, so adding to or removing from
        // one group leaves the other unchanged.
        addPermissions(group.getPermissions().toArray(new Permission[0]));
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isTechnical() {
        return technical;
    }

    @Override
    @JsonDeserialize(contentAs=PermImpl.class)
    public Collection<Permission> getPermissions() {
        return perms;
    }

    public void addPermissions(Permission... perms) {
        Collections.addAll(this.perms, perms);
    }

    public void removePermissions(Permission... perms) {
        for (Permission perm : perms) {
            this.perms.remove(perm);
        }
    }

    @JsonProperty("permissions")
    public void setPermissions(Collection<Permission> perms) {
        this.perms = new HashSet<>(perms);
    }

    public String toString() {
        return name + " (" + label + ")";
    }

    /**
     * Returns false when an equal permission is already present, and the set is left unchanged.
     */
    public boolean addPermission(Permission p) {
        return perms.add(p);
    }

    /**
     * Returns the instance that was actually stored and equal to p, which may not be p itself, or
     * null if none matched.
     */
    public Permission removePermission(Permission p) {
        for (Iterator<Permission> it = perms.iterator(); it.hasNext();) {
            var obj = it.next();
            if (obj.equals(p)) {
                it.remove();
                return obj;
            }
        }
        return null;
    }

}
