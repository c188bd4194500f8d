/*
 * Turns java.version strings into JVMVersion values made of major, minor and security numbers.
 * Whenever parsing throws, for any reason including number overflow, it logs a warning and falls
 * back to 0.0.0.
 */
package com.dorsavia.platforms.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.JVMVersion;
import com.dorsavia.util.Python;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JVMVersions {
	
	private static final Log log = Logging.get(JVMVersions.class);

	public static JVMVersion current() {
		return of(System.getProperty("java.version"));
	}
	
	public static JVMVersion of(String version) {
		try {
			return parse(version);
		} catch (Exception ex) {
			log.warn("Error while parsing '%s': %s. Returning unknown version.", version, ex);
			return of(0, 0, 0);
		}
	}
	
	public static JVMVersion of(int major, int minor, int security) {
		return new DefaultJVMVersion(major, minor, security);
	}
	
	private static final Pattern VNUM = Pattern.compile("([1-9][0-9]*(?:\\.[0-9]+)*).*");
	/**
	 * Matches the legacy "1.x.0_u" form: "1.8.0_292" yields major 8 and puts the update 292 in the
	 * minor slot, while "1.8.1" does not match and falls back to 0.0.0.
	 */
	private static final Pattern V1_X = Pattern.compile("1\\.(\\d+)\\.0(?:_(\\d+))?.*");
	
	private static JVMVersion parse(String version) {
		// of(String) catches this exception and turns it into the 0.0.0 version.
		if (Python.not(version)) {
			throw new IllegalArgumentException("Null or empty version");
		}
		
		if (version.startsWith("1.")) {
			final Matcher m = V1_X.matcher(version);
			if (!m.matches()) {
				throw new IllegalArgumentException("does not match '" + V1_X.pattern() + "'");
			}
			final int major = Integer.parseInt(m.group(1));
			final int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			return of(major, minor, 0);
		} else {
			final Matcher m = VNUM.matcher(version);
			if (!m.matches()) {
				throw new IllegalArgumentException("does not match '" + VNUM.pattern() + "'");
			}
			// Only the leading dotted digits are kept: "17-ea" gives 17.0.0 and "11.0.2+9" gives
			// 11.0.2.
			final String[] numbers = m.group(1).split("\\.");
			
			final int major = Integer.parseInt(numbers[0]);
			final int minor = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
			final int security = numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0;
			
			return of(major, minor, security);
		}
	}
}
