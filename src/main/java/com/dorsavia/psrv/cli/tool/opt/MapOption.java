/*
 * Repeatable option whose key=value values collect into one map in the context, under the plural
 * name when set.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class MapOption extends com.dorsavia.psrv.cli.tool.Option {

  private String pluralName;

  public MapOption(String name) {
    this(name, name.toUpperCase());
  }

  public MapOption(String name, String argumentName) {
    super(name);
    addPrefix("-" + name);
    addArgument(argumentName);

  }


  public MapOption setPlural(String pluralName) {
    this.pluralName = pluralName;
    return this;
  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    onArgument(context , args.get(index));

    return 1;
  }

  protected void onArgument(ParseContext context, String value) {

    // Splits at the first '=', so a=b=c gives key a and value b=c; an empty key is accepted, and a
    // repeated key keeps the last value.
    int pos = value.indexOf('=');
    if (pos == -1) {
      throw new IllegalArgumentException("Expecting syntax: -" + name + " key=value");
    }

    String key = value.substring(0, pos);
    value = value.substring(pos + 1);
    context.addMapElement(pluralName != null ? pluralName : name, key, value);
  }
}
