/*
 * Unchecked exception that keeps the misused command for the caller. Its message is either given
 * as is, formatted from arguments, or built from the command's name.
 */
package com.dorsavia.psrv.cli.tool;

/**
 * A command used the wrong way; the caller prints the command's usage.
 */
public class InvalidUsageException extends RuntimeException {
    private final Command command;

    public InvalidUsageException(Command command) {
        this(command, "Invalid usage of " + command.getName());
    }

    public InvalidUsageException(Command command, String message) {
        super(message);
        this.command = command;
    }

    public InvalidUsageException(Command command, String format, Object... args) {
        // With no arguments the format is used as is, so a literal % in it never reaches
        // String.format.
        this(command, args.length == 0 ? format : String.format(format, args));
    }

    public Command getCommand() {
        return command;
    }
}
