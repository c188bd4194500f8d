/*
 * Checked exception that carries a message plus an output string, which getOutput returns as
 * given.
 */
package com.dorsavia.psrv.util.ssh;

public class ExecException extends Exception {
    private final String output;

    public ExecException(String message, String output) {
        super(message);
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
