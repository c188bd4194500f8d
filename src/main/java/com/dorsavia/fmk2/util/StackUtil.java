/*
 * Renders a throwable's printed stack trace, including its causes, into a String.
 */
package com.dorsavia.fmk2.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackUtil
{
  public static String getStackTrace(final Throwable t)
  {
    final StringWriter sw = new StringWriter();
    final PrintWriter s = new PrintWriter(sw);
    t.printStackTrace(s);
    return sw.toString();
  }
}
