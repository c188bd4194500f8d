package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.util.Empty;

import java.util.Arrays;

/**
 * Mutable data holder. The fields are package-private so that UserInfoBuilder can write them
 * directly.
 */
public class UserInfoImpl implements UserInfo {
	String login;
	int id;
	String password;
	Config properties;
	boolean technical;
	/**
	 * Starts as an empty array so the no-arg and login-only constructors give non-null group
	 * names. The other constructors and setters can still store null.
	 */
	String[] groups = Empty.STRING_ARRAY;
	boolean inactive;
	boolean blocked;
	long passwordUpdateTimestamp;
	long lastConnectionTimestamp;
	long failedLoginCount;
	String hash;
	String salt;
	User.Authentication authentication;

	/**
	 * Create an empty (no group) active unblocked user.
	 */
	public UserInfoImpl() {}

	/**
	 * Create an unconfigured user without a password.
	 * @param login The login for the user.
	 */
	public UserInfoImpl(String login) { this.login = login; }

	/**
	 * Create an user
	 * @param login        login
	 * @param password     password
	 * @param properties   user properties for application specific data
	 * @param technical    {@code true} if user cannot sign in
	 * @param groups       group names the user is member of
	 */
	public UserInfoImpl(String login, String password, Config properties, boolean technical, String... groups) {
		// Defaults: active, unblocked, timestamps and failed login count 0.
		this(login, password, properties, technical, false, false, 0L, 0L, 0L, groups);
	}

	/**
	 * Create an user
	 *
	 * @param login                   login
	 * @param password                password
	 * @param properties              user properties for application specific data
	 * @param technical               {@code true} if user cannot sign in
	 * @param inactive                {@code true} if account is considered as out-of-date
	 * @param blocked                 if user cannot sign in
	 * @param passwordUpdateTimestamp timestamp of password last update
	 * @param lastConnectionTimestamp timestamp of last login
	 * @param failedLoginCount        number of failed login since the last successful login
	 * @param groups                  group names the user is member of
	 */
	public UserInfoImpl(String login, String password, Config properties, boolean technical,
						boolean inactive, boolean blocked, long passwordUpdateTimestamp,
						long lastConnectionTimestamp, long failedLoginCount, String... groups) {
		this.login = login;
		this.password = password;
		this.properties = properties;
		this.technical = technical;
		// The array is stored by reference. Changes the caller makes to it later show up here.
		this.groups = groups;
		this.inactive = inactive;
		this.blocked = blocked;
		this.passwordUpdateTimestamp = passwordUpdateTimestamp;
		this.lastConnectionTimestamp = lastConnectionTimestamp;
		this.failedLoginCount = failedLoginCount;
		// id stays 0 and hash and salt stay null; they must be set separately.
		this.authentication = null;
	}

	/**
	 * Copies the state of u, which must not be null. The password is not copied and stays null.
	 * The group names become a new array.
	 */
	public UserInfoImpl(User u) {
		this.id = u.getId();
		this.login = u.getLogin();
		this.properties  = u.getProperties();
		this.groups = u.getGroupNames().toArray(new String[0]);
		this.blocked = u.isBlocked();
		this.inactive = u.isInactive();
		this.technical = u.isTechnical();
		this.failedLoginCount = u.getFailedLoginCount();
		this.passwordUpdateTimestamp = u.getPasswordUpdateTimestamp();
		this.lastConnectionTimestamp = u.getLastConnectionTimestamp();
		this.authentication = u.getAuthentication();
		// Only UserImpl exposes hash and salt. For any other User they stay null.
		if ( u instanceof UserImpl ) {
			this.hash = ((UserImpl) u).getHash();
			this.salt = ((UserImpl) u).getSalt();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLogin() { return login; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getId() {return id;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPassword() {return password;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Config getProperties() {return properties;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTechnical() {return technical;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInactive() {return inactive;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBlocked() {return blocked;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPasswordUpdateTimestamp() {return passwordUpdateTimestamp;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastConnectionTimestamp() {return lastConnectionTimestamp;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getFailedLoginCount() {return failedLoginCount;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHash() {
		return hash;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSalt() {
		return salt;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public User.Authentication getAuthentication() { return authentication; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Set login name.
	 * @param login Login name.
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProperties(Config properties) {
		this.properties = properties;
	}

	/**
	 * Set flag.
	 * @param technical is user a technical?
	 */
	public void setTechnical(boolean technical) {
		this.technical = technical;
	}

	/**
	 * Set group names of the user.
	 * @param groups    Group names of the user.
	 */
	public void setGroups(String[] groups) {
		// Same field as setGroupNames; the two setters are interchangeable.
		this.groups = groups;
	}

	/**
	 * Set flag.
	 * @param inactive is user inactive (out-of-date)
	 */
	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	/**
	 * Set flag.
	 * @param blocked is user blocked
	 */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Set update timestamp.
	 * @param passwordUpdateTimestamp passwordUpdateTimestamp
	 */
	public void setPasswordUpdateTimestamp(long passwordUpdateTimestamp) {
		this.passwordUpdateTimestamp = passwordUpdateTimestamp;
	}

	/**
	 * Set timestamp.
	 * @param lastConnectionTimestamp lastConnectionTimestamp
	 */
	public void setLastConnectionTimestamp(long lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	/**
	 * Set value.
	 * @param failedLoginCount failedLoginCount
	 */
	public void setFailedLoginCount(long failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}

	/**
	 * Set hash.
	 * @param hash salted hash of password
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Set salt.
	 * @param salt salt used for hashing the password
	 */
	public void setSalt(String salt) {
		this.salt = salt;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPassword(String password) { this.password = password; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAuthentication(User.Authentication authentication) {
		this.authentication = authentication;
	}

	@Override
	public String[] getGroupNames() {
		return groups;
	}

	/**
	 * Set group names.
	 * @param groups The group names.
	 */
	public void setGroupNames(final String[] groups) {
		this.groups = groups;
	}

	/**
	 * Build a User object from this info.
	 *
	 * @return A new UserImpl carrying the data of this info.
	 */
	public UserImpl toUserImpl() {
		// Hash and salt are not carried over to the new user. Group names must not be null here,
		// because clone() is called on them.
		final UserImpl user = new UserImpl(this.getId(), this.getLogin(), this.getPassword());
		// The clone keeps later changes to this info's array from reaching the user.
		user.addGroups(this.getGroupNames().clone());

		// Security
		user.setFailedLoginCount(this.getFailedLoginCount());
		user.setPasswordUpdateTimestamp(this.getPasswordUpdateTimestamp());
		user.setLastConnectionTimestamp(this.getLastConnectionTimestamp());

		// Flags
		user.setInactive(this.isInactive());
		user.setBlocked(this.isBlocked());
		user.setTechnical(this.isTechnical());
		user.setAuthentication(this.getAuthentication());

		// Others
		if (properties != null) user.setProperties(properties.clone());

		return user;
	}

	@Override
	public String toString() {
		// Id, password, hash and salt are not included in this text.
		return "UserInfoImpl[" +
			   "login=" + login +
			   ", technical=" + technical +
			   ", inactive=" + inactive +
			   ", blocked=" + blocked +
			   ", passwordUpdateTimestamp=" + passwordUpdateTimestamp +
			   ", lastConnectionTimestamp=" + lastConnectionTimestamp +
			   ", failedLoginCount=" + failedLoginCount +
			   ", authentication=" + authentication +
			   ", groups=" + Arrays.toString(groups) +
			   ", properties=" + properties +
			   ']';
	}
}
