package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserInfo;

import java.util.Objects;

/**
 * Builder for {@link UserInfo}. Create a new instance for starting
 * to build or use  {@link #from(User)} for re-using existing data.
 */
public class UserInfoBuilder {
	/**
	 * get() hands out this same instance without copying. Builder calls made after get() still
	 * change the returned UserInfo.
	 */
	private UserInfoImpl info = new UserInfoImpl();

	/**
	 * @param u The original source for data.
	 * @return Create a UserInfo Builder with data from given user.
	 */
	public static UserInfoBuilder from(User u) {
		UserInfoBuilder res = new UserInfoBuilder();
		// Replaces the default empty info with a copy of u. Hash and salt come along only when u
		// is a UserImpl.
		res.info = new UserInfoImpl(u);
		return res;
	}

	/**
	 * @param login Login of the user.
	 * @return updated UserInfoBuilder
	 */
	public UserInfoBuilder login(String login) {
		info.login = login;
		return this;
	}

	/**
	 * @param id User id.
	 * @return updated UserInfoBuilder
	 */
	public UserInfoBuilder id(int id) {
		info.id = id;
		return this;
	}

	/**
	 * @param passwordUpdateTimestamp Timestamp of last password update (0 if none).
	 * @return updated UserInfoBuilder
	 */
	public UserInfoBuilder passwordUpdateTimestamp(long passwordUpdateTimestamp) {
		info.passwordUpdateTimestamp = passwordUpdateTimestamp;
		return this;
	}

	/**
	 * @param lastConnectionTimestamp Timestamp of last login (0 never logged)
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder lastConnectionTimestamp(long lastConnectionTimestamp) {
		info.lastConnectionTimestamp = lastConnectionTimestamp;
		return this;
	}

	/**
	 * @param blocked {@code true} if user is blocked.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder blocked(boolean blocked) {
		info.blocked = blocked;
		return this;
	}

	/**
	 * @param failedLoginCount Number of failed login attempts since last successful login.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder failedLoginCount(long failedLoginCount) {
		info.failedLoginCount = failedLoginCount;
		return this;
	}

	/** @param inactive {@code true} if user is inactive.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder inactive(boolean inactive) {
		info.inactive = inactive;
		return this;
	}

	/**
	 * @param groups List of groups that the user belongs to.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder groups(String... groups) {
		// Null is rejected so the groups stay non-null; calling groups() with no arguments sets an
		// empty array. The array is stored as given, not copied.
		info.groups = Objects.requireNonNull(groups, "Null groups[]");
		return this;
	}

	/**
	 * @param password Password of the user.
	 * @return updated UserInfoBuilder
	 */
	public UserInfoBuilder password(String password) {
		info.password = password;
		return this;
	}

	/**
	 * @param properties Properties of the user that define some information for the user.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder properties(Config properties) {
		info.properties = properties;
		return this;
	}

	/**
	 * @param technical Is the user a technical one or a real one.
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder technical(boolean technical) {
		info.technical = technical;
		return this;
	}

	/**
	 * @param hash Hash value of the user hashed password (only if internal).
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder hash(String hash) {
		info.hash = hash;
		return this;
	}

	/**
	 * @param salt Salt value of the user  (only if internal).
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder salt(String salt) {
		info.salt = salt;
		return this;
	}

	/**
	 * @param authentication Is the authentication  (internal or external).
	 * @return existing UserInfoBuilder
	 */
	public UserInfoBuilder authentication(User.Authentication authentication) {
		info.authentication = authentication;
		return this;
	}

	/**
	 * @return The UserInfo with the required data.
	 */
	public UserInfo get() {
		// Every call returns the same object.
		return info;
	}
}
