/*
 * Option whose value is parsed with Integer.parseInt, so a non-numeric value throws
 * NumberFormatException.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

public class IntOption extends SimpleOption {

  public IntOption(String name) {
    super(name);
  }

  @Override
  protected void onArgument(ParseContext context, String value) {
    context.setOption(name, Integer.parseInt(value));
  }
}
