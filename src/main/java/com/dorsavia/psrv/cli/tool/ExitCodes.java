/*
 * Exit statuses used by the CLI tool; any value other than EX_OK counts as an error.
 */
package com.dorsavia.psrv.cli.tool;

public final class ExitCodes {

    public static final int EX_OK = 0;

    public static final int EX_ERROR = 1;

    public static final int EX_USAGE = 64;

    private ExitCodes() {
    }

    public static boolean isError(int exitCode) {
        return exitCode != EX_OK;
    }
}
