/*
 * Enumerates the kinds of monitored attribute and parses them from text: null or empty gives null,
 * a case-insensitive match such as "gauge" gives GAUGE, and anything else logs an error and gives
 * DEFAULT.
 */
package com.dorsavia.jmx;

import java.util.Locale;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public enum AttributeKind {

	DEFAULT, COUNTER, GAUGE, STRING, MONITOR;
	
	private static final Log log = Logging.get(AttributeKind.class);

	public static AttributeKind getKind(String kind) {
		if (kind == null || kind.length() == 0) {
			return null;
		} else {
			try {
				return AttributeKind.valueOf(kind.toUpperCase(Locale.ROOT));
			} catch (Exception e) {
				log.error("Found no group for '" + kind + "' (" + e.getMessage() + "). Defaulting to " + DEFAULT);
				return DEFAULT;
			}
		}
	}

}
