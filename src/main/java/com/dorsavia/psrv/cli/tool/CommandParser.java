/*
 * Splits input lines into one command's words at a time, shell-like, and reads more lines when a
 * quote, a trailing backslash or a heredoc leaves the command open. nextCommand runs a state
 * machine over each line's characters. The states are OUT between words, IN inside a word, QUOTED
 * inside quotes, HEREDOC while collecting lines, and END once the command is complete. Each line
 * is fetched through nextLine, which picks the prompt from the current state and counts lines for
 * error messages.
 */
package com.dorsavia.psrv.cli.tool;

import com.dorsavia.fmk2.util.ThrowingFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CommandParser implements CommandSupplier {

    /**
     * Used as next when the current character is the last on the line.
     */
    private static final char END_OF_LINE = '\0';
    private static final char BACKSLASH = '\\';
    private static final char NULL_QUOTE_CHAR = '\0';

    private final boolean interactive;
    private final String lineSeparator;
    private final Supplier<String> promptSupplier;
    private final ThrowingFunction<String, String> lineSupplier;
    /**
     * Counts every line read, continuation and heredoc lines included, so it names the line where
     * the current command ended.
     */
    private int lineNumber;

    public CommandParser(boolean interactive, String lineSeparator,
                         Supplier<String> promptSupplier, ThrowingFunction<String, String> lineSupplier) {

        this.interactive = interactive;
        this.lineSeparator = lineSeparator;
        this.promptSupplier = promptSupplier;
        this.lineSupplier = lineSupplier;
    }

    /**
     * A prompt is passed only in interactive mode and only in a state that asks for one. The
     * state's own prompt, such as "> ", wins; otherwise the main prompt is fetched. In all other
     * cases lineSupplier gets null.
     */
    private String nextLine(boolean shouldPrompt, String prompt) {
        if (!shouldPrompt || !interactive) {
            prompt = null;
        } else if (prompt == null) {
            prompt = promptSupplier.get();
        }
        lineNumber += 1;
        return lineSupplier.apply(prompt);
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * shouldPrompt and prompt drive nextLine. OUT prompts with the main prompt, QUOTED and HEREDOC
     * with "> ", and IN and END read without a prompt.
     */
    enum State {
        OUT(true, null),
        IN(false, null),
        QUOTED(false, "> "),
        HEREDOC(true, "> "),
        END(false, null);

        private final boolean shouldPrompt;
        private final String prompt;

        State(boolean shouldPrompt, String prompt) {
            this.shouldPrompt = shouldPrompt;
            this.prompt = prompt;
        }
    }

    /**
     * Supports
     * <p>
     * - Spaces & Tabs as Word separator
     * - Escaped word separator as ' \  '
     * - Single quote
     * - Double quote
     * - Double slash or '#' for comments
     * - Heredoc mode as 'cmd <<EOF'
     *
     * @return Command as a list of args
     */
    @Override
    public List<String> nextCommand() {
        // Stays null until a line is read, which separates end of input before any command (return
        // null) from end of input partway through one.
        List<String> args = null;
        StringBuilder argBuilder = null;
        char quoteChar = NULL_QUOTE_CHAR;

        // The heredoc terminator word, set when "<<" is seen.
        String eof = null;

        State state = State.OUT;

        OUT:
        while (true) {
            if (state == State.END) {
                if (argBuilder != null) {
                    args.add(argBuilder.toString());
                }
                return args;
            }

            String line = nextLine(state.shouldPrompt, state.prompt);
            // At end of input, an open quote, word or heredoc is a syntax error. In OUT, the words
            // collected so far are returned, possibly none after blank or comment lines.
            if (line == null) {
                if (args == null) {
                    // no command to execute
                    return null;
                }
                if (state != State.OUT) {
                    throw new IllegalArgumentException("Syntax error (state=" + state + ")");
                }
                return args;
            }

            if (args == null) {
                args = new ArrayList<>();
            }

            // Heredoc lines are copied verbatim, each with a line separator, until a line that
            // trims to the terminator; the whole text then becomes the last argument. Example:
            // "put <<EOF", "a", "EOF" gives ["put", "a" plus separator].
            if (state == State.HEREDOC) {
                // dont interpret <args below
                if (eof.equals(line.trim())) {
                    // finish the heredoc
                    state = State.END;
                    continue;
                }
                argBuilder.append(line).append(lineSeparator);
                continue;
            }

            // A line that ends in state OUT (blank, comment-only, or a trailing backslash after a
            // space) does not complete the command, so the next line is read instead of returning
            // an empty command.
            int end = line.length();

            for (int pos = 0 /* dont use foreach -- we change pos */; pos < end; pos++) {
                char ch = line.charAt(pos);
                char next = pos < end - 1 ? line.charAt(pos + 1) : END_OF_LINE;

                switch (state) {
                    case OUT:
                        // Not in an argument yet
                        if (isSpace(ch)) {
                            continue;
                        }
                        if (ch == '/' && (pos < end - 1 && line.charAt(pos + 1) == '/') || ch == '#') {
                            // it is a comment
                            continue OUT; // read next line
                        }
                        // An opening quote starts a new word; when the quote is the last
                        // character, the line break becomes part of the quoted text.
                        if (ch == '\'' || ch == '"') {
                            state = State.QUOTED;
                            quoteChar = ch;
                            argBuilder = new StringBuilder();
                            if (next == END_OF_LINE) {
                                argBuilder.append(lineSeparator);
                            }
                            continue;
                        }
                        // The rest of the line after "<<" must be the terminator alone, e.g.
                        // "<<EOF"; anything else throws.
                        if (ch == '<' && next == '<') {
                            eof = parseHereDoc(line.substring(pos + 2));
                            argBuilder = new StringBuilder();
                            state = State.HEREDOC;
                            continue OUT;
                        } else if (ch == BACKSLASH) {
                            if (next == END_OF_LINE) {
                                // just ignore lines with backslash
                                // NOTE: for backslash inside a quoted string it is different
                                // (see State.QUOTED below)
                                continue;
                            }
                            ch = next;
                            pos += 1;
                            next = pos < end - 1 ? line.charAt(pos + 1) : END_OF_LINE;
                        }

                        argBuilder = new StringBuilder();
                        argBuilder.append(ch);
                        // A one-character word at the end of the line completes the command at
                        // once.
                        if (next == END_OF_LINE) {
                            state = State.END;
                        } else {
                            state = State.IN;
                        }
                        continue;

                    case IN:
                        // Reading an argument
                        if (isSpace(ch)) {
                            // finish the arg
                            // try to read next arg; will read begin initial state OUT
                            String rest = line.substring(pos).trim();
                            // A space ends the word. If only spaces or a comment follow, the
                            // command is complete and END adds the word; otherwise the word is
                            // stored and scanning continues in OUT.
                            if (rest.isEmpty() || rest.startsWith("//") || rest.startsWith("#")) {
                                state = State.END;
                            } else {
                                state = State.OUT;
                                args.add(argBuilder.toString());
                            }
                            continue;
                        }

                        // A quote inside a word continues the same word, so a"b c" gives the
                        // single word "ab c".
                        if (ch == '\'' || ch == '"') {
                            state = State.QUOTED;
                            quoteChar = ch;
                            continue;
                        }

                        if (ch == BACKSLASH) {
                            // A trailing backslash inside a word keeps the state at IN and reads
                            // the next line without a prompt, so "foo\" then "bar" gives "foobar".
                            if (next == END_OF_LINE) {
                                // just ignore lines with backslash
                                continue OUT;
                            }
                            // next char is appended
                            ch = next;
                            pos += 1;
                            next = pos < end - 1 ? line.charAt(pos + 1) : END_OF_LINE;
                        }

                        argBuilder.append(ch);
                        if (next == END_OF_LINE) {
                            state = State.END;
                        }
                        continue;

                    case QUOTED:
                        // reading within a quoted word (single or double quote)
                        if (ch == quoteChar) {
                            // A closing quote at the end of the line completes the command;
                            // otherwise IN keeps appending, so "ab"cd gives "abcd".
                            if (next == END_OF_LINE) {
                                state = State.END;
                            } else {
                                // goto IN state to append next chars
                                state = State.IN;
                            }
                            continue;
                        }

                        if (ch == BACKSLASH) {
                            if (next == END_OF_LINE) {
                                // just ignore lines with backslash
                                continue;
                            }
                            ch = next;
                            pos += 1;
                            next = pos < end - 1 ? line.charAt(pos + 1) : END_OF_LINE;
                        }

                        argBuilder.append(ch);
                        // Reaching the end of the line inside quotes keeps the line break in the
                        // word.
                        if (next == END_OF_LINE) {
                            argBuilder.append(lineSeparator);
                        }
                        continue;

                    default:
                        break;
                }
            }

            // if we end up here, we haven't read the complete command
            // and we should read more from stdin/file
        }
    }

    /**
     * Accepts only one or more uppercase ASCII letters after trimming.
     */
    private static String parseHereDoc(String s) {
        s = s.trim();
        if (!s.matches("[A-Z]+")) {
            throw new IllegalArgumentException("Syntax error");
        }
        return s;
    }

    /**
     * Treats every character up to and including the space, tab among them, as a separator.
     */
    private static boolean isSpace(char ch) {
        return ch <= ' ';
    }
}
