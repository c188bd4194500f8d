/*
 * Static console logger that prefixes each message with its level and prints it to System.out,
 * stack traces included; debug lines print only when the system property "debug" is "true".
 */
package com.dorsavia.launchutils;

public final class Log {

	/**
	 * Read once when the class initializes, so setting the property later has no effect.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("debug");

	public static void debug(Object msg) {
		if (DEBUG) System.out.println("DEBUG: " + msg);
	}

	public static void warn( Object msg ) {
		System.out.println("WARN: " + msg);
	}

	public static void error( Object msg ) {
		System.out.println("ERROR: " + msg);
	}

	public static void error( Object msg, Throwable t ) {
		System.out.println("ERROR: " + msg);
		t.printStackTrace(System.out);
	}

	public static void info( Object msg ) {
		System.out.println("INFO: " + msg);
	}
}
