/*
 * Option whose value is parsed with Long.parseLong; a non-numeric value throws
 * NumberFormatException.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

public class LongOption extends SimpleOption {

  public LongOption(String name) {
    super(name);
  }

  @Override
  protected void onArgument(ParseContext context, String value) {
    context.setOption(name, Long.parseLong(value));
  }
}
