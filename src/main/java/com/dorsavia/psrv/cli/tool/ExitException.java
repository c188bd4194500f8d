package com.dorsavia.psrv.cli.tool;

/**
 * Ends the command (or the interactive loop) with the given exit status.
 */
public class ExitException extends RuntimeException {
    private final int status;

    public ExitException(int status) {
        super("exit " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
