/*
 * Parser for one subcommand. Its help usage shows the parent and subcommand names together, and
 * after parsing it hands the result to an attached SubCommand.
 */
package com.dorsavia.util.argparse;

public class CmdOptionParser extends OptionParser implements SubCommand {
    private final String commandName;
    private SubCommand command;

    public CmdOptionParser(String command, String subCommand) {
        super(command + " " + subCommand);
        this.commandName = subCommand;
    }

    public void setCommand(SubCommand command) {
        this.command = command;
    }

    public String getSubCommand() {
        return commandName;
    }

    /**
     * Does nothing when no SubCommand has been attached with setCommand.
     */
    public void execute(ParsingResult result) throws CommandException {
        if (this.command != null) {
            command.execute(result);
        }
    }

    /**
     * Overridden to throw, so subcommands nest only one level deep.
     */
    public CmdOptionParser addSubCommand(String subCommand) {
        throw new IllegalArgumentException("Cannot add a sub-parser to a sub-parser.");
    }
}
