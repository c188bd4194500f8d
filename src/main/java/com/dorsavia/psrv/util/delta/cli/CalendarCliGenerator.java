/*
 * Writes env calendar commands for a calendars delta into a shared script buffer: first removals
 * by id, then updates, then additions. Updates and additions carry the calendar's XML in an EOF
 * heredoc.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.util.delta.CalendarsDelta;
import com.dorsavia.psrv.util.delta.GenOptions;

public class CalendarCliGenerator {

  private final CalendarsDelta calendars;
  private final StringBuilder out;
  private final GenOptions options;

  public CalendarCliGenerator(CalendarsDelta calendars, StringBuilder out, GenOptions options) {
    this.calendars = calendars;
    this.out = out;
    this.options = options;
  }

  public void generate() {
    for (WorkCalendar c : calendars.diff.removed) {
      out.append("env calendar remove -id ").append(c.getId()).append("\n");
    }

    for (WorkCalendar c : calendars.diff.updated) {
      out.append("env calendar -id ").append(c.getId()).append(" update -xml << EOF\n").append(c.toXML()).append("\nEOF\n");
    }

    // Added calendars get no -id option; the command carries only the XML body.
    for (WorkCalendar c : calendars.diff.added) {
      out.append("env calendar").append(" add -xml << EOF\n").append(c.toXML()).append("\nEOF\n");
    }
  }
}
