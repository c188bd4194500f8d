/*
 * Callback that a CmdOptionParser runs with the merged result once its subcommand is parsed.
 */
package com.dorsavia.util.argparse;

public interface SubCommand {
    void execute(ParsingResult result) throws CommandException;
}
