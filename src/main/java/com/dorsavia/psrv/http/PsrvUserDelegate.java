/*
 * Wraps another PsrvUser and passes each method it overrides straight to it, returning the wrapped
 * user's results unchanged, so a subclass can override only the calls it needs to alter.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.http.auth.PsrvUser;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class PsrvUserDelegate implements PsrvUser {
	/**
	 * The wrapped user, fixed at construction; every value this class returns, and every save,
	 * goes through it.
	 */
	private final PsrvUser user;

	/**
	 * The user is stored as given, so any later state it holds shows through this wrapper.
	 */
	public PsrvUserDelegate(PsrvUser user) {
		this.user = user;
	}

	@Override public String getLogin() {
		return user.getLogin();
	}

	@Override public String getTmpPassword() {
		return user.getTmpPassword();
	}

	@Override public String getFirstName() {
		return user.getFirstName();
	}

	@Override public String getLastName() {
		return user.getLastName();
	}

	@Override public String getEmail() {
		return user.getEmail();
	}

	@Override public boolean isLocked() {
		return user.isLocked();
	}

	@Override public Config asConfig() {
		return user.asConfig();
	}

	@Override public File getDir() {
		return user.getDir();
	}

	@Override public boolean isSuperUser() {
		return user.isSuperUser();
	}

	@Override public void save() {
		user.save();
	}

	@Override public Map<String, Boolean> getPermissionMap() {
		return user.getPermissionMap();
	}

	@Override public Collection<String> getPermissions() {
		return user.getPermissions();
	}

	@Override public Authentication getAuthentication() {
		return user.getAuthentication();
	}

	@Override public String getAuthorizedProcessesRegex() {
		return user.getAuthorizedProcessesRegex();
	}

	@Override public boolean hasPermission(String permission) {
		return user.hasPermission(permission);
	}

	@Override public String getId() {
		return user.getId();
	}
}
