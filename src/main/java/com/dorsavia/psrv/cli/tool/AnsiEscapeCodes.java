/*
 * Wraps text in a given ANSI colour escape followed by the reset code, or returns it unchanged
 * when colour is unsupported.
 */
package com.dorsavia.psrv.cli.tool;

public final class AnsiEscapeCodes {
    public static final String RESET = "\u001b[0m";

    private AnsiEscapeCodes() {
    }

    public static String addColor(boolean supported, String colourEscape, String value) {
        return supported ? colourEscape + value + RESET : value;
    }
}
