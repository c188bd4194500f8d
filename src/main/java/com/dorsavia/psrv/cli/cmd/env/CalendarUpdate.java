/*
 * Updates one calendar. The --id option selects /api/env/calendar/{id}, and ConfigCommands.execute
 * does the rest using the options that ConfigCommands.addOptions registered. Unlike add, no
 * default XML is supplied here.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class CalendarUpdate extends Command
{
  public CalendarUpdate()
  {
    super("update", false);
    setHelp("Update a calendar");
    addOption(new SimpleOption("id").setHelp("The ID of the calendar to update"));
    ConfigCommands.addOptions(this);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String id = (String) context.getOption("id");

    // For example, --id 7 targets /api/env/calendar/7.
    String url = "/api/env/calendar/" + id;
    ConfigCommands.execute(this, context, clt, url);
  }
}
