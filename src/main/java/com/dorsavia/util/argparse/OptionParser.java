/*
 * Declarative command-line parser: callers register options, positional arguments or subcommands,
 * then parse an argument array into a ParsingResult of string properties. A parser holds either
 * positional arguments or subcommands, never both, so parse can treat a bare token as an argument
 * value or a subcommand name. When parsing selects a subcommand, that CmdOptionParser parses the
 * remaining tokens, its properties are merged into the top result, and its SubCommand runs. With
 * exit enabled, running a subcommand ends the process with its status.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.StrictHashMap;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class OptionParser {
    private static final Log log = Logging.get(OptionParser.class);

    public final String command;
    private final Map<String, Option> options;
    /**
     * Maps each short name to the full option name used as the key in options.
     */
    private final Map<String, String> aliases;
    private final Map<String, CmdOptionParser> subParsers;
    private final List<Argument> arguments;
    /**
     * When true, running a subcommand or help calls System.exit; when false, errors are only
     * logged and parse returns.
     */
    private final boolean exit;
    private String description;

    public OptionParser(String command) {
        this(command, true);
    }

    public OptionParser(String command, boolean exit) {
        this.command = command;
        this.exit = exit;
        options = new StrictHashMap<String, Option>();
        subParsers = new StrictHashMap<String, CmdOptionParser>();
        aliases = new StrictHashMap<String, String>();
        arguments = new ArrayList<Argument>();
    }

    public OptionParser setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void printHelp(PrintStream out) {
        out.println(new Help(this).getHelp(false));
    }

    List<Option> options() {
        // Copies the values into a new list, so later addOption calls do not change the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<Option>(options.values()));
    }

    List<Argument> arguments() {
        return Collections.unmodifiableList(arguments);
    }

    List<CmdOptionParser> subParsers() {
        return Collections.unmodifiableList(new ArrayList<CmdOptionParser>(subParsers.values()));
    }

    public void addOptions(Class<?> cls) {
        Field[] arr = cls.getFields();
        for (Field f : arr) {
            PropertyInfo info = getPropertyInfo(f);
            if (info != null) {
                addOption(info);
            }
        }
    }

    /**
     * The field is read with a null instance and the parser registers a clone rather than the
     * field's own object. A field that can't be read this way is logged and skipped.
     */
    private static PropertyInfo getPropertyInfo(Field f) {
        if ((f.getModifiers() & Modifier.PUBLIC) == 0 || f.getName().startsWith("_"))
            return null;
        PropertyInfo info = null;
        if (PropertyInfo.class.isAssignableFrom(f.getType())) {
            try {
                info = ((PropertyInfo) f.get(null)).clone();
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        return info;
    }

    public void addOptions(PropertyInfo... infos) {
        for (PropertyInfo info : infos) {
            addOption(info);
        }
    }

    public void addOption(PropertyInfo info) {
        addOption(null, info);
    }

    public void addOption(String shtName, PropertyInfo info) {
        if (log.isDebugEnabled()) {
            log.debug("%s: Adding option '%s' with shortName '%s'", command, info, shtName);
        }
        Option opt = new Option(info, shtName);
        // Options are keyed by full name; the short name only adds an alias.
        options.put(info.name, opt);
        if (shtName != null)
            aliases.put(shtName, info.name);
    }

    public void addArgument(PropertyInfo info) {
        if (log.isDebugEnabled()) {
            log.debug("%s: Adding argument '%s'", command, info);
        }
        // Subcommands and positional arguments exclude each other, because parse gives a bare
        // token to one or the other.
        if (subParsers.size() > 0) {
            throw new IllegalArgumentException(
                    "Cannot add an argument to a parser with subparsers.");
        }
        // Required arguments must come first, so after parsing, only the first unfilled slot needs
        // checking.
        if (arguments.size() > 0) {
            Argument last = arguments.get(arguments.size() - 1);
            if (!last.pi.isRequired() && info.isRequired()) {
                throw new IllegalArgumentException(
                        "Cannot add a required argument after an optional one.");
            }
        }
        arguments.add(new Argument(info));
    }

    public void addArguments(PropertyInfo... infos) {
        for (PropertyInfo info : infos) {
            addArgument(info);
        }
    }

    public CmdOptionParser addSubCommand(String subCommand) {
        if (arguments.size() > 0) {
            throw new IllegalArgumentException(
                    "Cannot add a sub-parser to a parser with arguments.");
        }
        CmdOptionParser op = new CmdOptionParser(command, subCommand);
        subParsers.put(subCommand, op);
        return op;
    }

    private Option getOption(String name) throws ArgumentException {
        // A short alias resolves to its full name first; a name with no alias is looked up as
        // given.
        if (aliases.containsKey(name)) name = aliases.get(name);
        if (!options.containsKey(name)) {
            throw new ArgumentException("Unknown option " + name + " " + options);
        }
        return options.get(name);
    }

    /**
     * index is the count of positional tokens already consumed; one past the last declared
     * argument is an error.
     */
    private Argument getArgument(String arg, int index) throws ArgumentException {
        if (index < 0)
            throw new IllegalArgumentException("Invalid index");
        if (index >= arguments.size())
            throw new ArgumentException("Unexpected argument " + arg);
        return arguments.get(index);
    }

    private CmdOptionParser getSub(String command) throws ArgumentException {
        if (!subParsers.containsKey(command))
            throw new ArgumentException("Unknown command " + command);
        return subParsers.get(command);
    }

    public String getCommand() {
        return command;
    }

    private boolean hasMandatoryArgument() {
        for (Argument arg : arguments) {
            if (arg.pi.isRequired()) return true;
        }
        return false;
    }

    /**
     * Tokens starting with - are read as options until the first positional token or --, after
     * which every token is positional.
     */
    public ParsingResult parse(ArgIterator it) throws ArgumentException {
        ParsingResult result = new ParsingResult();
        // Empty input fails only if some argument is required, and no subcommand runs.
        if (!it.hasNext()) {
            if (hasMandatoryArgument()) {
                throw new ArgumentException("Missing argument.");
            }
            return result;
        } else if (Help.isHelp(it.current())) {
            it.next();
            Help help = new Help(this);
            result.setCommand("help");
            merge(result, help.parse(it));
            execute(help, result);
            return result;
        }
        int argIndex = 0;
        boolean inArguments = false;
        while (it.hasNext()) {
            String arg = it.next();
            if (inArguments || !arg.startsWith("-")) {
                if (arguments.size() > 0) {
                    // Positional slots fill in declaration order; a list argument takes all
                    // remaining tokens at once.
                    getArgument(arg, argIndex++).parse(arg, it, result);
                } else {
                    // With no declared arguments, the token names a subcommand whose parser reads
                    // the following tokens; its properties are then copied into this result.
                    result.setCommand(arg);
                    merge(result, getSub(arg).parse(it));
                }
                inArguments = true;
                continue;
            } else if ("--".equals(arg)) {
                inArguments = true;
                continue;
            }
            Matcher m = Option.OPTION_PATTERN.matcher(arg);
            if (!m.matches())
                throw new ArgumentException("Invalid option syntax in '" + arg + "'");
            arg = m.group(1);
            // In the bare form the next token is the value, unless the option is boolean;
            // --name=value sets the value directly.
            if (m.group(2) == null) {
                getOption(arg).parse(arg, it, result);
            } else {
                getOption(arg).set(result, m.group(2));
            }
        }
        // Options alone leave the required arguments unset, as empty input does.
        if (argIndex < arguments.size() && arguments.get(argIndex).pi.isRequired()) {
            throw new ArgumentException("Missing argument.");
        }
        // A command is set only when a subcommand was selected, so plain parsers return without
        // executing anything.
        if (result.isExecutable()) {
            execute(getSub(result.command), result);
        }
        return result;

    }

    protected void exit(CommandException e) {
        exit(e.getStatus(), "%s", e.getMessage());
    }

    protected void exit(int status, String format, Object... args) {
        log.error(String.format(format, args));
        if (exit) {
            System.exit(status);
        }
    }

    /**
     * A CommandException exits with its own status; any other failure is logged and exits with -1;
     * success exits with 0. Only the exit flag decides whether System.exit is reached.
     */
    private void execute(CmdOptionParser subparser, ParsingResult result) {
        try {
            subparser.execute(result);
        } catch (CommandException e) {
            exit(e);
            return;
        } catch (Throwable t) {
            log.error(t, t);
            exit(-1, "%s", t.getMessage());
            return;
        }
        if (exit)
            System.exit(0);
    }

    public ParsingResult parse(String[] args) throws ArgumentException {
        return parse(new ArgIterator(args));
    }

    /**
     * Keys from pr overwrite matching keys already in into.
     */
    private void merge(ParsingResult into, ParsingResult pr) {
        into.getProperties().putAll(pr.getProperties());
    }

    CmdOptionParser getSubParser(String name) {
        return subParsers.get(name);
    }

}
