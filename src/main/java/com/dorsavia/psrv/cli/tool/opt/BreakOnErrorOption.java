/*
 * Flag option that turns on breakOnError in the context when given; it reads no value, and
 * contexts created from this one afterwards inherit it.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class BreakOnErrorOption extends com.dorsavia.psrv.cli.tool.Option {


  public BreakOnErrorOption() {
    super("breakOnError");
    addPrefix("-breakOnError");
    setHelp("Exit immediately if an error occurs");

  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    context.setBreakOnError(true);
    return 0;
  }
}
