/*
 * Adds a calendar by passing the context to ConfigCommands.execute with /api/env/calendar, after
 * making sure an XML source is present.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class CalendarAdd extends Command
{
  public CalendarAdd()
  {
    super("add", false);
    setHelp("Add a calendar");
    ConfigCommands.addCreateOptions(this);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    PsrvClient cli = PsrvClient.get(this);
    SimpleClient clt = cli.newHttpClient();

    // When neither --xml nor --file is given, the minimal "<calendar/>" is set, so execute sees an
    // xml option whenever no file is named.
    if (!context.hasAnyOption("xml", "file"))
      context.setOption("xml", "<calendar/>");

    ConfigCommands.execute(this, context, clt, "/api/env/calendar");
  }
}
