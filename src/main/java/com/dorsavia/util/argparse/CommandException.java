/*
 * Failure raised by a SubCommand. The message is built with String.format, and the code becomes
 * the process exit status in OptionParser.exit.
 */
package com.dorsavia.util.argparse;

public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public CommandException(int errorCode, String format, Object... args) {
        super(String.format(format, args));
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return errorCode;
    }
}
