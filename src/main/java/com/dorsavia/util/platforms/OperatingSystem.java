package com.dorsavia.util.platforms;

/**
 * Operating system flags, as provided by {@link System#getProperty(String)},
 * renamed to match expected binaries names.
 */
public interface OperatingSystem {
	/**
	 * These values become Platform.os and the first part of Platform.getKey.
	 */
	String UNKNOWN = "unknown";
	
	String WINDOWS = "windows";
	String LINUX = "linux";
	String SOLARIS = "solaris";
}
