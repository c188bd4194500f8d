/*
 * Option that takes the next token as its string value; its argument display name defaults to the
 * upper-cased name, e.g. host gives HOST.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class SimpleOption extends com.dorsavia.psrv.cli.tool.Option {


  public SimpleOption(String name) {
    this(name, name.toUpperCase());
  }

  public SimpleOption(String name, String argumentName) {
    super(name);
    addPrefix("-" + name);
    addArgument(argumentName);

  }


  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    onArgument(context , args.get(index));
    return 1;
  }

  protected void onArgument(ParseContext context, String value) {
    // A repeated option overwrites, so the last value wins.
    context.setOption(name, value);
  }

}
