/*
 * Holds the state of one command's parse: positional arguments, option values keyed by name, the
 * breakOnError and echo flags, and an optional reader that replaces interactive input. Contexts
 * chain through parent, and option lookups fall back to defaults declared on the command's
 * options.
 */
package com.dorsavia.psrv.cli.tool;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseContext implements Cloneable {

  private static final Log log = Logging.get(ParseContext.class);

  private ArrayList<String> arguments = new ArrayList<>();
  protected final Command command;
  private final ParseContext parent;
  private boolean breakOnError = true;
  private boolean echo;
  protected Map<String, Object> options = new HashMap<>();
  private BufferedReader stdin;

  /**
   * Only breakOnError and echo are copied from parent, and only here; arguments and options start
   * empty, and later changes to the parent do not reach this context.
   */
  public ParseContext(Command command, ParseContext parent) {

    this.command = command;
    this.parent = parent;
    if (parent != null) {
      breakOnError = parent.breakOnError;
      echo = parent.echo;
    }
  }

  /**
   * super.clone copies fields as they are, so the argument list and option map are replaced with
   * copies; lists and maps stored as option values stay shared.
   */
  public ParseContext clone() {
    try {
      ParseContext clone = (ParseContext) super.clone();
      clone.arguments = new ArrayList<>(arguments);
      clone.options = new HashMap<>(options);
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  public ParseContext getParent() {
    return parent;
  }

  public void addArgument(String arg) {
    arguments.add(arg);
  }

  public boolean hasArguments() {
    return !arguments.isEmpty();
  }

  public Command getCommand() {
    return command;
  }

  public int getArgumentCount() {
    return arguments.size();
  }

  public List<String> getArguments() {
    return arguments;
  }

  public String getArgument(int i) {
    return arguments.get(i);
  }

  /**
   * Removing shifts every later argument down by one, so positions looked up afterwards by name
   * refer to different entries.
   */
  public String popArgument(String name) {
    int idx = checkArgPos(name);
    return arguments.remove(idx);
  }

  public String getArgument(String name) {
    int idx = checkArgPos(name);
    return arguments.get(idx);
  }

  /**
   * Returns def when fewer arguments were given than the declared position needs, e.g. position 2
   * with only two arguments.
   */
  public String getArgument(String name, String def) {
    int idx = command.getArgumentPosition(name);
    if (idx >= arguments.size()) return def;
    return arguments.get(idx);
  }

  /**
   * Returns a view backed by the list; with arguments [a, b, c] and position 1 it gives [b, c].
   */
  public List<String> getArgumentList(String name) {
    int idx = command.getArgumentPosition(name);
    if (idx >= arguments.size()) return Collections.emptyList();
    return arguments.subList(idx,arguments.size());
  }

  /**
   * An undeclared name is a programming error and throws IllegalStateException; a declared but
   * absent argument is a usage error.
   */
  private int checkArgPos(String name) {
    int idx = command.getArgumentPosition(name);
    if (idx == -1) {
      throw new IllegalStateException("Undeclared argument: " + name);
    }
    if (idx >= arguments.size()) {
      throw new InvalidUsageException(command, "Invalid number of arguments");
    }
    return idx;

  }

  /**
   * Uses positional argument i when present, otherwise prompts; passwords are read without echo
   * when a console exists.
   */
  public String getOrAsk(int i, String argName, boolean isPassword) throws IOException {

    if (getArgumentCount() > i) {
      return getArgument(i);

    } else if (isPassword) {
      return new String(readPassword("Please insert %s: ", argName));

    } else {
      return readLine("Please insert %s: ", argName);
    }
  }

  /**
   * An option already set wins over the question; otherwise the answer must be y, n, yes or no in
   * any case, or InvalidUsageException is thrown.
   */
  public boolean getOrAskBool(String argName, String question) throws IOException {

    if (options.containsKey(argName)) {
      return getBool(argName,false);
    } else {
      String answer = readLine(question + " (Y/N) ");
      if (!answer.toLowerCase().matches("y|n|yes|no")) {
        throw new InvalidUsageException(command, "Invalid input (must be Y or N)");
      }
      return answer.toLowerCase().matches("y|yes");
    }


  }

  public void setOption(String name, Object value) {
    options.put(name, value);
  }

  /**
   * When the value is unset, falls back to the default of the command's option of that name, or
   * null if there is no such option.
   */
  @SuppressWarnings("unchecked")
  public <T> T getOption(String name) {
    Option option = command.getOptionByName(name, false);
    return getOption(name,option == null ? null : (T) option.getDefault());
  }

  @SuppressWarnings("unchecked")
  public <T> T getOption(String name, T def) {
    Object val = options.get(name);
    return val != null ? (T) val : def;
  }

  /**
   * Compares the value's string form with true ignoring case, so Boolean.TRUE and "TRUE" give true
   * and any other string gives false; defaultValue applies only when neither a value nor an option
   * default exists.
   */
  public boolean getBool(String name, boolean defaultValue) {
    Object val = getOption(name);
    if (val == null) return defaultValue;
    return "true".equalsIgnoreCase(val.toString());
  }

  public boolean getBool(String name) {
    BoolOption option = (BoolOption) command.getOptionByName(name);
    return getBool(name,option.getDefault());
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> getOptions() {
    return options;
  }

  public void addListElement(String name, String value) {

    List<String> list = (List<String>) options.get(name);
    if (list == null) {
      list = new ArrayList<>();
      options.put(name, list);
    }
    list.add(value);

  }

  @SuppressWarnings("unchecked")
  public List<String> getList(String name) {
    List<String> list = (List<String>) options.get(name);
    return list == null ? Collections.<String>emptyList() : list;
  }

  public void addMapElement(String name, String key, String value) {

    Map<String, String> map = (Map<String, String>) options.get(name);
    if (map == null) {
      map = new HashMap<>();
      options.put(name, map);
    }
    map.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getMap(String name) {
    Map<String, String> map = (Map<String, String>) options.get(name);
    return map == null ? Collections.<String, String>emptyMap() : map;
  }


  public void setStdIn(BufferedReader stdin) {
    this.stdin = stdin;
  }

  /**
   * With a reader set, reads from it without printing the prompt; otherwise prints the prompt to
   * the command's output and reads through its IO context.
   */
  String readLine(String format, Object... args) throws IOException {

    if (stdin != null) {
      return stdin.readLine();
    } else {
      if (format != null) {
        command.getStdOut().printf(format, args);
      }
      return command.getIOContext().readLine();
    }
  }

  /**
   * System.console() is null when no terminal is attached, and then the input comes through
   * readLine instead.
   */
  private char[] readPassword(String format, Object... args) throws IOException {
    if (System.console() != null) {
      return System.console().readPassword(format,args);
    } else {
      return readLine(format, args).toCharArray();
    }
  }

  public boolean hasOption(String name) {
    return options.containsKey(name);
  }

  public boolean hasAnyOption(String... names) {
    for (String name : names) {
      if (hasOption(name)) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public <T extends ParseContext> T findParent(Class<T> cls) {
    ParseContext cur = this;
    while (cur != null && !cls.isAssignableFrom(cur.getClass())) {
      cur = cur.getParent();
    }
    if (cur == null) throw new IllegalArgumentException("Context with class " + cls.getSimpleName() + " not found");
    return (T) cur;
  }

  public boolean isBreakOnError() {
    return breakOnError;
  }

  public void setBreakOnError(boolean breakOnError) {

    if (log.isDebugEnabled()) {
      log.debug("%s setBreakOnError %s", this, breakOnError);
    }

    this.breakOnError = breakOnError;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "command=" + command +
        ", parent=" + parent +
        '}';
  }

  public String getPromptDetail() {
    return "";
  }

  public boolean isEcho() {
    return echo;
  }

  public void setEcho(boolean echo) {
    this.echo = echo;
  }
}
