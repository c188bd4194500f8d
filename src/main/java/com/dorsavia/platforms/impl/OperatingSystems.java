/*
 * Classifies an os.name-style string as Windows, Linux or Solaris using case-insensitive substring
 * tests, and gives each known system its own shared-library file naming. Any other name yields an
 * UnknownSystem, which remembers the raw name but throws when asked for a library file name.
 */
package com.dorsavia.platforms.impl;

import com.dorsavia.platforms.OperatingSystem;

public final class OperatingSystems {
    
    public static OperatingSystem forInput(String name) {
        String lName = name.toLowerCase();
        // The tests run in this order, so a name containing both "windows" and "linux" counts as
        // Windows, and "Mac OS X" matches none and becomes unknown. A null name throws a
        // NullPointerException on toLowerCase.
        if (lName.contains("windows"))
			return KnownSystem.WINDOWS;
		else if (lName.contains("linux"))
			return KnownSystem.LINUX;
		else if (lName.contains("sunos") || lName.contains("solaris"))
			return KnownSystem.SOLARIS;
		else
			return new UnknownSystem(name);
    }
    
	public static OperatingSystem current() {
		return forInput(System.getProperty("os.name"));
	}
	
	private enum KnownSystem implements OperatingSystem {
		WINDOWS("windows") {
			@Override public boolean isWindows() { return true; }

			// getSharedLibFilename("foo") gives "foo.dll" here and "libfoo.so" for Solaris and
			// Linux.
			@Override public String getSharedLibFilename(String libName) {
				return libName + ".dll";
			}},
		SOLARIS("solaris") {
			@Override public boolean isSolaris() { return true; }
			@Override public String getSharedLibFilename(String libName) {
				return "lib" + libName + ".so";
			}},
		LINUX("linux") {
			@Override public boolean isLinux() { return true; }
			@Override public String getSharedLibFilename(String libName) {
				return "lib" + libName + ".so";
			}};
		
		private final String name;
		KnownSystem(String name) {
			this.name = name;
		}
		@Override public final String canonicalName() {
			return name;
		}
		@Override public boolean isWindows() { return false; }
		@Override public boolean isLinux() { return false; }
		@Override public boolean isSolaris() { return false; }
	}
	
	private static final class UnknownSystem implements OperatingSystem {
		private final String name;
		private UnknownSystem(String name) {
			this.name = name;
		}
		@Override public String canonicalName() { return "unknown"; }
		@Override public boolean isSolaris() { return false; }
		@Override public String getSharedLibFilename(String libName) {
			// Platforms.getLibFileName passes this exception on to its callers instead of
			// producing a file name for an unrecognised system.
			throw new UnsupportedOperationException("Unknown system '" + name + "'.");
		}
		@Override public boolean isLinux() { return false; }
		@Override public boolean isWindows() { return false; }
		@Override public String toString() {
			return name;
		}
	}
}
