/*
 * Flag option that turns on stack-trace printing on the context's command rather than on the
 * context; it consumes no value.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class StackTraceOption extends com.dorsavia.psrv.cli.tool.Option {


  public StackTraceOption() {
    super("stacktrace");
    addPrefix("-stacktrace");
    setHelp("Print server stack trace upon error");

  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    context.getCommand().setPrintStackTrace(true);
    return 0;
  }
}
