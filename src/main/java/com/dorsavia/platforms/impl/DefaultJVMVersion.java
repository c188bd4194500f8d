/*
 * Holds a fixed major.minor.security JVM version that orders, compares and hashes by those three
 * numbers against any JVMVersion.
 */
package com.dorsavia.platforms.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.JVMVersion;

final class DefaultJVMVersion implements JVMVersion {
	
	private static final Log log = Logging.get(DefaultJVMVersion.class);
	
	private final int major, minor, security;
	
	DefaultJVMVersion(int major, int minor, int security) {
		this.major = major;
		this.minor = minor;
		this.security = security;
	}

	@Override public int major() {
		return major;
	}

	@Override public int minor() {
		return minor;
	}

	@Override public int security() {
		return security;
	}
	
	/**
	 * Returns -1, 0 or 1 by comparing rather than subtracting, so extreme values such as
	 * Integer.MIN_VALUE cannot overflow into the wrong sign.
	 */
	private static int compare(int x, int y) {
		return x < y ? -1 : (x == y ? 0 : 1);
	}
	
	/**
	 * Compares major, then minor, then security, e.g. 11.0.20 sorts before 17.0.0.
	 */
	@Override public int compareTo(JVMVersion o) {
		int res = compare(major, o.major());
		if (res == 0) {
			res = compare(minor, o.minor());
			if (res == 0)
				res = compare(security, o.security());
		}
		
		return res;
	}
	
	/**
	 * Equality follows compareTo, so any JVMVersion with the same three numbers is equal, whatever
	 * its class.
	 */
	@Override public boolean equals(Object obj) {
		if (obj instanceof JVMVersion)
			return compareTo((JVMVersion) obj) == 0;
		else
			return false;
	}
	
	@Override public int hashCode() {
		// Mixes the same three numbers that equals compares, so equal versions hash alike; for
		// example 11.0.20 gives 31 * (31 * 11 + 0) + 20 = 10591.
		return 31 * (31 * major + minor) + security;
	}
	
	@Override public String toString() {
		return "DefaultJVMVersion(" + major + "," + minor + "," + security + ")";
	}
}
