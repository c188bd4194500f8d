/*
 * Shows or changes environment info at /api/envInfo. With no positional arguments it fetches the
 * info and prints it as JSON; otherwise it passes the context to ConfigCommands.execute on the
 * same URL.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class EnvInfoCmd extends Command
{
  EnvInfoCmd()
  {
    super("info", false);
    setHelp("Get or set environment info (e.g. meta-data like color, customerId, ...)");
    ConfigCommands.addOptions(this);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String url = "/api/envInfo";

    // Only positional arguments switch to the update path; options given with zero arguments still
    // just print the current info.
    if (context.getArgumentCount() > 0)
    {
      ConfigCommands.execute(this, context, clt, url);
    }
    else
      printJSON(clt.get(url));
  }
}
