/*
 * Base type for a command-line option: it holds the prefixes that select it, help text, display
 * names of its value arguments and a default, while subclasses implement parse to record values in
 * a ParseContext.
 */
package com.dorsavia.psrv.cli.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public abstract class Option {

  private final TreeSet<String> prefixes = new TreeSet<>();

  String help = "";
  protected final String name;
  private final List<String> arguments = new ArrayList<>();
  protected Object defaultValue;

  public Option(String name) {
    this.name = name;
  }

  /**
   * Returns how many tokens after the matched one were consumed: index points just past that
   * token, so value options read args at index and return 1, and flags return 0.
   */
  public abstract int parse(ParseContext context, List<String> args, int index);


  public Collection<String> getPrefixes() {
    return prefixes;
  }

  public Option addPrefix(String arg) {
    prefixes.add(arg);
    return this;
  }

  public Option setHelp(String help) {
    this.help = help;
    return this;
  }


  public List<String> getArguments() {
    return arguments;
  }

  public void addArgument(String name) {
    arguments.add(Objects.requireNonNull(name));
  }

  /**
   * Replaces the first argument name, so an argument must already have been added.
   */
  public Option setArgumentName(String value) {
    arguments.set(0,value);
    return this;
  }

  public String getName() {
    return name;
  }

  public String getHelp() {
    return help;
  }

  public Object getDefault() {
    return defaultValue;
  }

  public Option setDefault(Object defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }
}
