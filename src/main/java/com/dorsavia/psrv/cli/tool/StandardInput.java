/*
 * Hands every caller one lazily created BufferedReader over System.in, and reports whether a
 * console is attached.
 */
package com.dorsavia.psrv.cli.tool;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The process's standard input, read through one shared reader.
 */
public final class StandardInput {
    private static BufferedReader reader;

    private StandardInput() {
    }

    public static boolean isInteractive() {
        return System.console() != null;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two readers that would each buffer
     * part of the input.
     */
    public static synchronized BufferedReader reader() {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        return reader;
    }
}
