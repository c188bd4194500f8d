/*
 * Flag option with no value argument that stores true when given; a null default reads as false.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class BoolOption extends com.dorsavia.psrv.cli.tool.Option {

  public BoolOption(String name) {
    super(name);
    addPrefix("-" +name);
  }


  @Override
  public int parse(ParseContext context, List<String> args, int index) {

    // The token before index is the matched one; if it ends with =false, e.g. -debug=false, false
    // is stored.
    String arg = args.get(index - 1);
    if (arg.endsWith("=false")) {
      context.setOption(name,false);
    } else {
      onArgument(context);
    }
    return 0;
  }

  protected void onArgument(ParseContext context) {
    context.setOption(name, true);
  }


  @Override
  public Boolean getDefault() {
    return defaultValue != null && (Boolean)defaultValue;
  }
}
