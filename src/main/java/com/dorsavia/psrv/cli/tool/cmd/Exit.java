/*
 * Command that ends the session by throwing ExitException with the optional status argument, or 0
 * without one.
 */
package com.dorsavia.psrv.cli.tool.cmd;

import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ExitException;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Exit extends Command {

  public Exit(Command parent) {
    super("exit", false);
    setHelp("Exit '" + parent.getName() + "'");
    addArgument("status").setOptional(true);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {

    if (context.hasArguments()) {
      String status = context.getArgument("status");
      // A non-numeric status throws NumberFormatException from parseInt.
      throw new ExitException(Integer.parseInt(status));
    } else {
      throw new ExitException(0);
    }
  }
}
