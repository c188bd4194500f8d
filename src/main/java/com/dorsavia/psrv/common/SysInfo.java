/*
 * Writes one line describing the running Java runtime, JVM, Java home and operating system, built
 * from standard system properties, to a consumer chosen by the caller.
 */
package com.dorsavia.psrv.common;

import java.util.function.Consumer;

public final class SysInfo {

    private SysInfo() {
    }

    public static void logJavaVersion(Consumer<String> out) {
        // A property that is unset shows up as the text null, through string concatenation.
        out.accept("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
                + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + ", home "
                + System.getProperty("java.home") + ", " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    }
}
