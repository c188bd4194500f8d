/*
 * Flag option that turns on echo in the context; it consumes no value, and child contexts created
 * later inherit it.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class EchoOption extends com.dorsavia.psrv.cli.tool.Option {

  public EchoOption() {
    super("echo");
    addPrefix("-echo");
    setHelp("Echo each command before executing it");

  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    context.setEcho(true);
    return 0;
  }
}
