/*
 * Groups the calendar add, remove and update subcommands under "calendar" and allows interactive
 * use.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class CalendarCmd extends Command
{
  public CalendarCmd()
  {
    // Passes true, as Env does for its own group; the leaf commands pass false.
    super("calendar", true);
    setHelp("Add, remove or update calendars");
    allowInteractive = true;
    addCommand(new CalendarAdd());
    addCommand(new CalendarRemove());
    addCommand(new CalendarUpdate());
  }
}
