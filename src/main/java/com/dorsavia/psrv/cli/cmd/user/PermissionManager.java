/*
 * Utility that merges a stored permission string with lists of granted and revoked permissions.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.util.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionManager {
	private PermissionManager() {
		// Utility class
	}

	/**
	 * Splits the current permissions with ParseUtils.splitParams, appends the grants, then removes
	 * every occurrence of each revoked name, so a revoke beats a grant. Duplicates are dropped in
	 * first-seen order. With no current permissions, grant [C,A,C] and revoke [A] gives "C".
	 */
	static String recompute(String currentPermissions, List<String> granted, List<String> revoked) {
		ArrayList<String> permissions = new ArrayList<>();

		if (currentPermissions != null) {
			Collections.addAll(permissions, ParseUtils.splitParams(currentPermissions));
		}
		if (granted != null) {
			permissions.addAll(granted);
		}
		if (revoked != null) {
			permissions.removeAll(revoked);
		}

		Set<String> setItems = new LinkedHashSet<>(permissions);
		permissions.clear();
		permissions.addAll(setItems);

		return String.join(",", permissions);
	}
}
