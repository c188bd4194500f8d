/*
 * Names the two failover roles and converts loose values to them, returning null for non-strings,
 * null or unknown names.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public enum FailoverRole {
	main, backup;

	private static final Log log = Logging.get(FailoverRole.class);

	public static FailoverRole from(Object obj) {
		if (obj instanceof String) {
			return fromString((String) obj);
		} else {
			log.error("Unsupported FailoverHost value for " + obj);
			return null;
		}
	}

	public static FailoverRole fromString(String val) {
		if (val == null) {
			return null;
		}
		try {
			// Matching is case-sensitive, so "MAIN" yields null.
			return valueOf(val);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
