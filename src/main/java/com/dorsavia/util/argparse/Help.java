/*
 * Built-in help subcommand that wraps another OptionParser and prints text generated from that
 * parser's options, positional arguments and subcommands. OptionParser.parse creates one when the
 * leading token is help, parses the remaining tokens with it, then runs execute; printHelp also
 * builds one to print the full listing. With no command argument it describes the wrapped parser,
 * and with one it describes that named subcommand instead. The -v/--verbose flag switches from the
 * short usage text to the full tables.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;

import java.util.List;

public class Help extends CmdOptionParser {

    private static final Log log = Logging.get(Help.class);

    private final static String NEWLINE = System.getProperty("line.separator");
    private final static String TAB = "  ";
    private final OptionParser parser;

    private final static PropertyInfo COMMAND = PropertyInfo.PIB.str("command");
    private final static PropertyInfo VERBOSE = PropertyInfo.PIB.bool("verbose", false);

    public Help(OptionParser parser) {
        super(parser.command, "help");
        this.parser = parser;
        addOption("v", VERBOSE);
        addArgument(COMMAND);
    }

    public static boolean isHelp(String cmd) {
        return "help".equals(cmd);
    }

    /**
     * sht true returns only the usage line and description; false adds the Options, Arguments and
     * Commands tables.
     */
    public String getHelp(boolean sht) {
        return getHelp(parser, sht);
    }

    protected String getHelp(OptionParser parser, boolean sht) {
        StringBuilder b = new StringBuilder(1024);
        // The usage line lists [options] if any options exist, then each argument via appendUsage,
        // then the subcommand names joined by | inside angle brackets.
        b.append("Usage: ").append(parser.command).append(' ');
        List<Option> options = parser.options();
        List<Argument> arguments = parser.arguments();
        List<CmdOptionParser> subParsers = parser.subParsers();
        if (options.size() > 0) b.append("[options]");
        for (Argument arg : arguments) arg.appendUsage(b.append(" "));
        if (subParsers.size() > 0) {
            b.append('<');
            boolean first = true;
            for (CmdOptionParser sub : subParsers) {
                if (!first) b.append('|');
                b.append(sub.getSubCommand());
                first = false;
            }
            b.append('>');
        }
        b.append(NEWLINE);
        if (parser.getDescription() != null) {
            b.append(parser.getDescription()).append(NEWLINE);
        }
        b.append(NEWLINE);

        if (sht) return b.toString();

        if (options.size() > 0) {
            b.append("Options:").append(NEWLINE);
            // The column width starts at the longest display() string, so the descriptions line
            // up.
            int maxLength = 0;
            for (Option opt : options) {
                maxLength = Math.max(maxLength, opt.display().length());
            }
            // widen the column to one past a multiple of the tab width
            while (maxLength++ % TAB.length() != 0) ;
            for (Option opt : options) {
                b.append(TAB).append(String.format("%-" + (maxLength) + "s", opt.display())).append(TAB).append(opt.pi.getDescription());
                if (opt.pi.isRequired()) b.append(' ').append("(mandatory)");
                b.append(NEWLINE);
            }
            b.append(NEWLINE);
        }
        if (arguments.size() > 0) {
            b.append("Arguments:").append(NEWLINE);
            int maxLength = 0;
            for (Argument arg : arguments) {
                maxLength = Math.max(maxLength, arg.metavar.length());
            }
            while (maxLength++ % TAB.length() != 0) ;
            for (Argument arg : arguments) {
                b.append(TAB).append(String.format("%-" + maxLength + "s", arg.metavar)).append(TAB).append(arg.pi.getDescription()).append(NEWLINE);
            }
        }
        if (subParsers.size() > 0) {
            b.append("Commands:").append(NEWLINE);
            int maxLength = 0;
            for (CmdOptionParser sub : subParsers) {
                maxLength = Math.max(maxLength, sub.getSubCommand().length());
            }
            while (maxLength++ % TAB.length() != 0) ;
            for (CmdOptionParser sub : subParsers) {
                b.append(String.format("%-" + maxLength + "s", sub.getSubCommand())).append(TAB).append(sub.getDescription()).append(NEWLINE);
            }
        }

        return b.toString();
    }

    @Override
    public void execute(ParsingResult result) throws CommandException {
        // Short help is printed unless the verbose flag is set in the result.
        if (!COMMAND.isSet(result)) {
            System.out.println(getHelp(!VERBOSE.getBoolean(result)));
        } else {
            OptionParser sub = parser.getSubParser(COMMAND.getString(result));
            if (sub == null) {
                // Status 1 reaches OptionParser.execute, which logs it and exits with that code
                // when exiting is enabled.
                throw new CommandException(1, "Unknown command %s", COMMAND.getString(result));
            } else {
                System.out.println(getHelp(sub, !VERBOSE.getBoolean(result)));
            }
        }
    }

}
