/*
 * Removes a calendar by sending a DELETE to /api/env/calendar/{id}, with the id taken from the
 * --id option.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class CalendarRemove extends Command
{
  public CalendarRemove()
  {
    super("remove", false);
    setHelp("Remove a calendar");
    addOption(new SimpleOption("id").setHelp("The ID of the calendar to remove"));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    PsrvClient cli = PsrvClient.get(this);
    SimpleClient clt = cli.newHttpClient();

    // The id is an option, not an argument; if getOption returns null, string concatenation yields
    // the path /api/env/calendar/null.
    String id = (String) context.getOption("id");
    clt.delete("/api/env/calendar/" + id);
  }
}
