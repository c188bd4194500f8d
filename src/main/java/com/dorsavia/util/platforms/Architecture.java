/*
 * Maps the os.name and os.arch system properties to one of three architecture labels, returning
 * unknown for any OS other than Windows, Linux or SunOS.
 */
package com.dorsavia.util.platforms;

public final class Architecture {
	public static final String UNKNOWN = "unknown";
	
	public static final String X86 = "x86";
	public static final String X86_64 = "x86-64";
	
	
	public static String normalized() {
		final String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();	// x86 on 32 bits, amd64 or x86_64 on x86-64.
		if (os.contains("windows")) {
			if (arch.equals(X86)) return X86;
			if (arch.equals("amd64")) return X86_64;
			return UNKNOWN;
		} else if (os.contains("linux") || os.contains("sunos")) {
			if (arch.equals("amd64") || arch.equals("x86_64")) return X86_64;
			// Matches by substring, so any value containing i386 maps to x86.
			if (arch.contains("i386") || arch.equals(X86)) return X86;
			return UNKNOWN;
		}
		
		return UNKNOWN;
	}
}
