/*
 * Builds a tree of commands, each with its own options, positional arguments and sub-commands, and
 * runs one command line through it. eval walks the words left to right: options go to their Option
 * parsers, plain words become arguments, and in a command that accepts sub-commands the first
 * plain word picks the sub-command that parses the rest with its own ParseContext. Only the
 * command reached last checks its argument count and runs selfExecute, which may start
 * interactiveLoop to read more command lines from a CommandParser. Output, prompts and colours
 * come from the IOContext and MainCommand found by walking up the parent links, so a command must
 * sit under a MainCommand before it is evaluated.
 */
package com.dorsavia.psrv.cli.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.tool.cmd.Exit;
import com.dorsavia.psrv.cli.tool.cmd.Help;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.util.StringUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Class managing the options and subcommand of a CLI tool
 * 
 */
public class Command {

    private static final Log log = Logging.get(Command.class);
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * When this environment variable is set, arguments checking is disabled.
     */
    private static final boolean DISABLE_ARG_CHECK = System.getenv().containsKey("CLI_DISABLE_ARG_CHECK");

    /**
     * Fixed at construction; decides whether a bare word names a sub-command or is a positional
     * argument, and whether Help and Exit are registered.
     */
    private final boolean acceptsSubCommands;
    /**
     * When set, interactiveLoop prints the full stack trace of an unexpected exception to stderr
     * after the one-line error.
     */
    private boolean printStackTrace;
    /**
     * Read only by selfExecute of a command that accepts sub-commands; without it, running such a
     * command with no sub-command is a usage error.
     */
    protected boolean allowInteractive;


    /**
     * Set by addCommand on registration and used for prompts, IOContext lookup and the climb to
     * the MainCommand.
     */
    protected Command parent;

    /**
     * Both maps hold the same Option objects. They are keyed by name for usage listing and
     * getOptionByName, and by each prefix for parsing words such as "-v". Insertion order gives
     * the order of the usage text.
     */
    private final LinkedHashMap<String, Option> optionsByName = new LinkedHashMap<String, Option>();
    private final LinkedHashMap<String, Option> optionsByPrefix = new LinkedHashMap<String, Option>();
    private final LinkedHashMap<String, Command> commands = new LinkedHashMap<String, Command>();

    /**
     * Declaration order is the order in which checkArguments matches positional words and
     * getArgumentPosition counts them.
     */
    private final LinkedHashMap<String, Argument> arguments = new LinkedHashMap<String, Argument>();

    private final String name;
    private String help = "";

    /**
     * This command's own context; null means it inherits from the nearest parent that has one.
     */
    private IOContext io;

    private boolean deprecated;

    public Command(String name, boolean acceptsSubCommands) {
        this.name = name;
        this.acceptsSubCommands = acceptsSubCommands;

        // Help and Exit are registered before any user command, so adding another command with the
        // same name as either makes addCommand throw.
        if (acceptsSubCommands) {
            addCommand(new Help(this));
            addCommand(new Exit(this));
        }
    }

    public Command setHelp(String help) {
        this.help = help;
        return this;
    }

    public Command appendHelp(String help) {
        this.help += help;
        return this;
    }

    /**
     * A repeatable argument absorbs all remaining words in checkArguments, so no argument may be
     * declared after one.
     */
    public Argument addArgument(String name) {
        if (arguments.values().stream().anyMatch(Argument::isRepeatable)) {
            throw new IllegalStateException("Cannot declare argument (" + name + ") after a repeatable argument." +
                    " Current list is " + arguments);
        }
        Argument arg = new Argument(name);
        arguments.put(name, arg);
        return arg;
    }

    public void addCommand(Command command) {
        addCommand(command.getName(), command);
    }

    public SimpleOption addOption(String name) {
        SimpleOption opt = new SimpleOption(name);
        addOption(opt);
        return opt;
    }

    /**
     * Putting into both maps replaces any earlier option with the same name or prefix rather than
     * failing.
     */
    public void addOption(Option v) {
        optionsByName.put(v.getName(), v);
        for (String opt : v.getPrefixes()) {
            optionsByPrefix.put(opt, v);
        }
    }

    public void addOption(String prefix, Option v) {
        v.addPrefix(prefix);
        addOption(v);
    }

    /**
     * A duplicate name throws; the child's parent link is set only after the name is accepted.
     */
    private void addCommand(String name, Command command) {
        Objects.requireNonNull(command.getName());

        if (commands.put(name, command) != null) {
            throw new IllegalStateException("Already have command: " + name);
        }

        command.parent = this;
    }

    /**
     * With recurse false, as interactiveLoop calls it, the words are only parsed into execContext
     * and nothing runs unless a sub-command word is found, because the sub-command is always
     * evaluated with recurse true.
     */
    public final void eval(List<String> args, ParseContext execContext, boolean recurse) throws Exception {
        if (log.isDebugEnabled()) log.debug("%s: eval %s %s %s", this, args, execContext, recurse);
        // Exclusion rules on the MainCommand may refuse this command by throwing before any word
        // is parsed.
        findMainCommand().throwIfExcluded(this);

        boolean escapeOptions = false;
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);

            // After "--", words starting with "-" are taken as positional arguments, e.g. "rm --
            // -f" gives the argument "-f".
            if (arg.equals("--")) {
                escapeOptions = true;

            } else if (escapeOptions) {
                // all remaining arguments don't have -- or - prefix
                execContext.addArgument(arg);

            } else if (arg.startsWith("-")) {
                // The offset reported back through parseOption lets the loop skip words the option
                // consumed.
                i += parseOption(arg, args, i, execContext);

            } else if (execContext.hasArguments() || !acceptsSubCommands) {
                // Once the context holds an argument, later bare words are arguments too, so in
                // "cmd a b" b is never taken as a sub-command.
                execContext.addArgument(arg);

            } else {
                // getCommand throws InvalidUsageException for unknown or ambiguous names, so a bad
                // word stops parsing here.
                Command subCommand = getCommand(arg);
                ParseContext subContext = subCommand.createExecContext(execContext);
                // The sub-command receives only the words after its name; options parsed so far
                // stay in execContext, which becomes the sub-context's parent.
                subCommand.eval(args.subList(i + 1, args.size()), subContext, true);

                return; // no more arguments -- sub command will do everything
            }
        }

        if (recurse) {
            checkArguments(execContext);
            selfExecute(execContext);
        }
    }


    /**
     * Matches the argument count against declarations in order. Example with mandatory a then
     * optional b: 2 words pass (2 to 1 to 0), 0 words fail on a, and 3 words leave 1 and fail as
     * too many. A repeatable argument sets the remaining count to 0, so it absorbs any number of
     * words.
     */
    private void checkArguments(ParseContext context) {
        if (DISABLE_ARG_CHECK) {
            return;
        }
        int argc = context.getArgumentCount();
        for (Map.Entry<String, Argument> e : arguments.entrySet()) {
            Argument arg = e.getValue();
            if (arg.isMandatory() && argc == 0) {
                throw new InvalidUsageException(this, "Missing argument '%s' in command '%s'", e.getKey(), getName());
            }

            if (arg.isRepeatable()) {
                argc = 0;
            } else {
                argc -= 1;
            }
        }

        if (argc > 0) {
            throw new InvalidUsageException(this, "Too many arguments in command '%s'", getName());
        }
    }

    public ParseContext createExecContext(ParseContext parent) {
        return new ParseContext(this, parent);
    }

    /**
     * Tries the exact name first, then a case-insensitive prefix that must match only one command.
     * Example with "status" and "stop": "sta" selects status, "st" throws listing both, and "x"
     * throws unknown command.
     */
    public Command getCommand(String arg) {
        Command command = commands.get(arg);
        if (command == null) {
            // try inexact matches
            List<Command> matches = commands.values().stream()
                    .filter(c -> c.getName().toLowerCase().startsWith(arg.toLowerCase()))
                    .collect(Collectors.toList());
            if (matches.size() == 1) {
                command = matches.get(0);
            } else if (matches.size() > 1) {
                throw new InvalidUsageException(this, "Found %d matching commands, please refine your request:\n - %s",
                        matches.size(), matches.stream().map(Command::getName).collect(Collectors.joining("\n - ")));
            }
        }
        if (command == null) {
            if (parent == null) {
                throw new InvalidUsageException(this, "Unknown command: " + arg);
            } else {
                throw new InvalidUsageException(this, "Unknown sub-command in " + name + ": " + arg);
            }
        }
        return command;
    }

    /**
     * Anything after "=" is dropped only for the lookup; the word stays whole in args, and the
     * Option's parse starts from the word after it.
     */
    private int parseOption(String arg, List<String> args, int index, ParseContext ctx) {
        if (arg.contains("=")) {
            arg = arg.split("=")[0];
        }

        Option v = getOptionByPrefix(arg);
        index = v.parse(ctx, args, index + 1);
        return index;
    }

    private Option getOptionByPrefix(String opt) {
        Option option = optionsByPrefix.get(opt);
        if (option == null) {
            throw new InvalidUsageException(this, "Unknown option: %s in command %s", opt, name);
        }
        // The lookup succeeds only for options the MainCommand does not exclude.
        findMainCommand().throwIfExcluded(option);
        return option;
    }

    public Option getOptionByName(String name) {
        return getOptionByName(name, true);
    }

    /**
     * With strict false, an unknown name returns null instead of throwing.
     */
    public Option getOptionByName(String name, boolean strict) {
        Option option = optionsByName.get(name);
        if (option == null && strict) {
            throw new InvalidUsageException(this, "Unknown option: %s in command %s", name, this.name);
        }
        return option;
    }

    /**
     * Default behaviour for commands with sub-commands; commands without them must override it.
     * The root turns a non-OK interactive status into ExitException so that main exits with it,
     * while nested commands just return.
     */
    protected void selfExecute(ParseContext context) throws Exception {
        if (acceptsSubCommands) {
            if (allowInteractive) {
                // Cleared so that the check after a failed line in interactiveLoop does not end
                // the session.
                context.setBreakOnError(false);
                int exitStatus = interactiveLoop(context);
                if (parent == null && exitStatus != ExitCodes.EX_OK) throw new ExitException(exitStatus);
            } else {
                throw new InvalidUsageException(this, "No sub command specified");
            }
        } else {
            // should be overridden
            throw new IllegalStateException("Please override selfExecute() in " + getClass().getName());
        }
    }




    /**
     * Reads command lines until the supplier returns null and evaluates each one against this
     * command. Each line resets the status: success sets EX_OK and a usage error sets EX_USAGE.
     * Other failures leave a previous failure code or become EX_ERROR. Example: a failing line
     * followed by a good one ends with EX_OK.
     */
    public int interactiveLoop(ParseContext context) throws Exception {
        final boolean interactive = getIOContext().isInteractive();
        final String lineSeparator = LINE_SEPARATOR;
        // The prompt is built lazily for each line, and lines are read through context.readLine.
        CommandSupplier commands = new CommandParser(interactive, lineSeparator,
                () -> getPrompt(context), context::readLine);

        int exitStatus = ExitCodes.EX_OK;
        while (true) {
            List<String> args = commands.nextCommand();
            if (args == null) break;
            // An empty word list is skipped without changing the status.
            if (args.isEmpty()) continue;

            if (context.isEcho()) {
                println(addColor("\u001b[34m", "[ECHO]") + " executing \"" + String.join(" ", args) + "\"");
            }

            try {
                eval(args, context, false);
                exitStatus = ExitCodes.EX_OK;
                continue;
            } catch (InvalidUsageException e) {
                PrintStream err = getIOContext().getStdErr();
                err.println(addColor("\u001b[35m", "[Invalid Command at line " + commands.getLineNumber() + "]") + " " + e);
                err.flush();
                // Usage is printed for the command that raised the error, which may be a
                // sub-command.
                e.getCommand().printUsage();
                exitStatus = ExitCodes.EX_USAGE;
            } catch (ConfigException e) {
                getIOContext().getStdErr().println(e.getMessage());
            } catch (ExitException e) {
                if (log.isDebugEnabled()) log.debug("%s Caught ExitException %d", this, e.getStatus());
                // ExitException ends the loop at once, whatever the break-on-error setting, and
                // its status is returned.
                return e.getStatus();
            } catch (Exception e) {
                PrintStream err = getIOContext().getStdErr();
                err.println(addColor("\u001b[31m", "[ERROR at line " + commands.getLineNumber() + "]") + " " + e);
                if (printStackTrace) e.printStackTrace(err);
            }

            // Reached only after a caught failure, since success continues; a ConfigException
            // following a successful line becomes EX_ERROR here.
            if (exitStatus == ExitCodes.EX_OK) exitStatus = ExitCodes.EX_ERROR;

            if (context.isBreakOnError()) {
                if (log.isDebugEnabled()) log.debug("%s Exit on error %d", this, exitStatus);
                return exitStatus;
            }
        }

        if (log.isDebugEnabled()) log.debug("%s Exit with %d", this, exitStatus);
        return exitStatus;
    }

    /**
     * Example: root "cli" with sub-command "db" gives "cli>db> ", because the parent prompt is
     * trimmed before this name is appended.
     */
    protected String getPrompt(ParseContext context) {
        return getSuperPrompt(context) + name + "> ";
    }

    protected String getSuperPrompt(ParseContext context) {
        return parent != null ? parent.getPrompt(context.getParent()).trim() : "";
    }

    /**
     * Options excluded by the MainCommand, and commands that are excluded or deprecated, are left
     * out of the listing.
     */
    public void printUsage() {
        PrintStream out = getStdOut();
        out.printf("%s: %s\n\n", name, help);

        if (optionsByPrefix.isEmpty()) {
            out.printf("Usage: %s", name);
        } else {
            out.printf("Usage: %s [options]", name);
        }

        if (acceptsSubCommands) {
            out.print(" <command> [<options>]\n");
        } else {
            for (Argument arg : arguments.values()) {
                out.printf(" %s", arg);
            }
        }


        if (!optionsByName.isEmpty()) {
            out.print("\nAvailable options:\n");
            for (Option opt : optionsByName.values()) {
                if (findMainCommand().isExcluded(opt)) continue;

                Object def = opt.getDefault();
                String extra;
                // The branch order decides the suffix. List options note repetition, and a boolean
                // defaulting to true shows how to turn it off. Null or false defaults add nothing,
                // and any other default is printed.
                if (opt instanceof ListOption) {
                    extra = " (option can be repeated)";
                } else if (def == Boolean.TRUE && opt instanceof BoolOption) {
                    extra = "[=false] (default: true)";
                } else if (def == null || def == Boolean.FALSE) {
                    extra = "";
                } else {
                    extra = " (default: " + def + ")";
                }

                String args;
                if (opt.getArguments().isEmpty()) {
                    args = "";
                } else {
                    args = " <" + StringUtils.join(" ", opt.getArguments()) + ">";
                }
                out.printf("  %s%s%s\n     %s\n", StringUtils.join(", ", opt.getPrefixes()), args, extra, opt.help);
            }
        }

        if (acceptsSubCommands) {
            out.print("\nAvailable commands:\n");
            for (Command cmd : getCommands()) {
                if (findMainCommand().isExcluded(cmd) || cmd.isDeprecated()) continue;
                out.printf("  %s:\n    %s\n\n", cmd.name, cmd.getShortHelp());
            }
        }

        out.println();
    }

    /**
     * The first line of the help text, used in the parent's command list.
     */
    private String getShortHelp() {
        if (help.contains("\n")) {
            return help.substring(0, help.indexOf("\n"));
        } else {
            return help;
        }
    }

    public String getName() {
        return name;
    }

    public Iterable<Command> getCommands() {
        return commands.values();
    }

    public Command getParent() {
        return parent;
    }

    /**
     * Case-insensitive, zero-based position in declaration order, or -1 when the name is absent.
     */
    public int getArgumentPosition(String name) {
        int pos = 0;
        for (String arg : arguments.keySet()) {
            if (arg.equalsIgnoreCase(name)) return pos;
            pos += 1;
        }
        return -1;
    }

    /**
     * Ensures an IOContext exists, evaluates args with recurse true and maps the outcome to the
     * process exit code. That is 0 on success, 1 on a usage error after printing usage, and 2 on
     * ConfigException. An ExitException exits with its own status, and anything else prints a
     * stack trace and exits with 99.
     */
    public static void main(Command command, String[] args) {
        if (command.getIOContext() == null) {
            command.setIOContext(new IOContext());
        }

        ParseContext context = command.createExecContext(null);

        try {
            command.eval(Arrays.asList(args), context, true);
            System.exit(0);
        } catch (InvalidUsageException e) {
            System.err.println(e.getMessage());
            e.getCommand().printUsage();
            System.exit(1);
        } catch (ConfigException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (ExitException e) {
            System.exit(e.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(99);
        }
    }

    /**
     * Writes straight to System.err, not to the IOContext's stderr.
     */
    public void warn(Object s) {
        System.err.println(s);
    }

    public void println(Object s) {
        getStdOut().println(s);
    }

    /**
     * Uses a fresh ObjectMapper on each call; a serialization failure is passed to
     * ExceptUtils.rethrow and its result is thrown.
     */
    public void printJSON(Object s) {
        try {
            println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(s));
        } catch (JsonProcessingException e) {
            throw ExceptUtils.rethrow(e);
        }
    }


    public void printf(String format, Object... s) {
        getStdOut().print(String.format(format, s));
    }

    public void setPrintStackTrace(boolean printStackTrace) {
        this.printStackTrace = printStackTrace;
    }

    public Collection<String> getOptionNames() {
        return optionsByName.keySet();
    }

    /**
     * Walks upward from this command, itself included, to the first whose class is cls or a
     * subclass, and throws IllegalArgumentException if there is none. The cast is unchecked, so T
     * must match cls.
     */
    public <T extends Command> T findParent(Class<?> cls) {
        Command cur = this;
        while (cur != null && !cls.isAssignableFrom(cur.getClass())) {
            cur = cur.getParent();
        }

        if (cur != null) {
            return (T) cur;
        }
        throw new IllegalArgumentException("Command with class " + cls.getSimpleName() + " not found");
    }

    // cached
    private MainCommand mainCommand = null;

    /**
     * The result is cached after the first successful lookup. A failed lookup throws and leaves
     * the cache empty.
     */
    public MainCommand findMainCommand() {
        if (mainCommand != null) return mainCommand;
        mainCommand = findParent(MainCommand.class);
        return mainCommand;
    }

    public PrintStream getStdOut() {
        return getIOContext().getStdOut();
    }

    /**
     * Returns the nearest context on the path from this command to the root, or null if none is
     * set; getStdOut then throws NullPointerException.
     */
    public IOContext getIOContext() {
        if (io != null) return io;
        if (parent != null) return parent.getIOContext();
        return null;
    }

    public void setIOContext(IOContext io) {
        this.io = io;
    }

    public Command setDeprecated() {
        this.deprecated = true;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Only this command's own io field is checked, so a command that inherits its context returns
     * value unchanged. Otherwise colouring also depends on the MainCommand's ANSI support.
     */
    public String addColor(String colour, String value) {
        if (io != null && io.acceptsControlChars()) {
            return AnsiEscapeCodes.addColor(findMainCommand().isSupportsAnsiEscapeCodes(), colour, value);
        }
        return value;
    }
}
