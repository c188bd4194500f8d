/*
 * Repeatable option that consumes one value per occurrence and appends it to a list in the
 * context.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

public class ListOption extends com.dorsavia.psrv.cli.tool.Option {

  private String pluralName;

  public ListOption(String name) {
    this(name, name.toUpperCase());
  }

  public ListOption(String name, String argumentName) {
    super(name);
    addPrefix("-" + name);
    addArgument(argumentName);

  }


  public ListOption setPlural(String pluralName) {
    this.pluralName = pluralName;
    return this;
  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    onArgument(context , args.get(index));
    return 1;
  }

  protected void onArgument(ParseContext context, String value) {
    // Stored under the plural name when set, so -file a -file b with plural files gives files =
    // [a, b].
    context.addListElement(pluralName != null ? pluralName : name, value);
  }
}
