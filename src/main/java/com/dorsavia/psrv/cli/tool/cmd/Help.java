/*
 * Command that prints usage for its parent command or, when given a name, for that subcommand of
 * the parent, after findMainCommand().throwIfExcluded checks the target.
 */
package com.dorsavia.psrv.cli.tool.cmd;

import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Help extends Command {

  private final Command parent;

  public Help(Command parent) {
    super("help", false);
    this.parent = parent;
    addArgument("command").setOptional(true);

    setHelp("Print '" + parent.getName() + "' command usage");


  }


  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    // With no argument, the usage shown is the parent's own.
    if (context.getArgumentCount() == 0) {
      findMainCommand().throwIfExcluded(parent);
      parent.printUsage();
    } else {
      Command command = parent.getCommand(context.getArgument("command"));
      findMainCommand().throwIfExcluded(command);
      command.printUsage();
    }
  }
}
