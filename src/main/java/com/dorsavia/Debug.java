/*
 * Writes level-tagged lines with the current thread's name to standard error; only debug output is
 * switched, by the DEBUG flag, while info, warn and error always print. print is synchronized, so
 * a message and its stack trace are not split by another Debug call.
 */
package com.dorsavia;

/** Bootstrap logger on stderr for code that runs before or inside logging's own set-up. */
public final class Debug {
    /**
     * Evaluated once when the class loads. logging.level takes precedence over logLevel, and when
     * both are unset equalsIgnoreCase(null) is false, so debug stays off.
     */
    private static final boolean DEBUG = "DEBUG".equalsIgnoreCase(
            System.getProperty("logging.level", System.getProperty("logLevel")));

    private Debug() {
    }

    public static void debug(String msg) {
        debug(msg, null);
    }

    public static void debug(String msg, Throwable t) {
        if (DEBUG)
            print("DEBUG", msg, t);
    }

    public static void info(String msg) {
        print("INFO", msg, null);
    }

    public static void warn(String msg) {
        print("WARN", msg, null);
    }

    public static void error(String msg) {
        print("ERROR", msg, null);
    }

    public static void error(Object msg, Throwable t) {
        print("ERROR", String.valueOf(msg), t);
    }

    private static synchronized void print(String level, String msg, Throwable t) {
        System.err.println(level + " [" + Thread.currentThread().getName() + "] " + msg);
        if (t != null)
            t.printStackTrace();
    }
}
