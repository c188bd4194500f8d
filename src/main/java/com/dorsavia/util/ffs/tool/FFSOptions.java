/*
 * Parses the command line. Words without a dash are collected in order into args: the file, then
 * an optional command and its arguments. -ro sets readonly, while -h and any other dash word throw
 * Usage carrying the help text. Options are recognised anywhere, so "data.ffs ls -ro" opens
 * read-only and runs ls with no arguments. At least one word is required.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.StringUtils;

import java.util.ArrayList;

public class FFSOptions {

    public static class Usage extends RuntimeException {

        public Usage() {
            super(msg());
        }

        public Usage(String msg) {
            // The specific message comes first, followed by the usage text.
            super(msg + "\n" + msg());
        }

        static String msg() {
            return StringUtils.join("\n\t", new String[] {
                "",
                "java -jar ffstool.jar [options] file [command]",
                "",
                "Use command 'help' to get a list of commands.",
                "",
                "Options:",
                " -ro   : opens the ffs file in read-only",
                " -h    : prints this help",
                "",
            });
        }

    }

    final ArrayList<String> args = new ArrayList<String>();
    public boolean readonly;

    public FFSOptions() {
    }

    public FFSOptions(String[] argv) {

        for (int i = 0; i < argv.length; i++) {
            if ( !argv[i].startsWith("-") ) {
                args.add(argv[i]);
                continue;
            }

            if ( argv[i].equals("-h") ) {
                throw new Usage();
            } else if ( argv[i].equals("-ro") ) {
                readonly = true;
                continue;
            }
            throw new Usage("Unknown option: " + argv[i]);
        }
        // With no file name given, only the usage text is thrown.
        if ( args.size() == 0 || !isValid() ) { throw new Usage(); }
    }

    private boolean isValid() {
        return true;
    }

    private static String pop(String[] args, int i) {
        if ( i >= args.length - 1 ) throw new Usage();
        return args[i + 1].trim();
    }

}
