/*
 * Interactive and one-shot tool over a FlatFileSystem. The constructor opens the file named by the
 * first argument, falls back to read-only when the error message mentions a lock, and then
 * registers each command under its name. main runs a single command when more words follow the
 * file name. Otherwise loop reads lines, splits them with shlex and dispatches the first word with
 * the rest as arguments. Commands receive the current ffs field on each call, which reset
 * replaces.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ArrayUtils;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FFSTool {

    private final HashMap<String, FFSCommandIfc> commands = new HashMap<String, FFSCommandIfc>();

    private final BufferedReader stdin;

    private FlatFileSystem ffs;

    /**
     * Kept so command() can fall back to it for unknown names.
     */
    private final FFSCommand help;

    public FFSTool(FFSOptions opt) throws IOException {
        try {
            ffs = new FlatFileSystem(new File(opt.args.get(0)), opt.readonly);
        } catch (IOException ex) {
            // The retry happens only when the file was not already requested read-only and the
            // message contains "lock"; every other failure is rethrown.
            if ( !opt.readonly && ex.getMessage() != null && ex.getMessage().contains("lock") ) {
                System.err.println("File seems to be locked. Opening it in read-only mode.");
                ffs = new FlatFileSystem(new File(opt.args.get(0)), true);
            } else {
                throw ex;
            }
        }
        // One reader is shared by loop and every command's readLine, so prompts inside a command
        // consume the same input stream.
        stdin = new BufferedReader(new InputStreamReader(System.in));

        // The empty name maps to a no-op so it never falls through to help.
        addCommand("", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) {
            }

        });
        addCommand("help", help = new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) {
                help();
            }

        });
        addCommand("ls", new Ls());
        addCommand("batch", new Batch());
        addCommand("check", new Check());
        addCommand("store", new Store());
        addCommand("populate", new Populate());
        addCommand("dump", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) {
                ffs.dump();
            }

        });
        addCommand("begin", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                ffs.beginTransaction();
            }

        });
        addCommand("rollback", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                ffs.rollback();
            }

        });
        addCommand("commit", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                ffs.commit();
            }

        });
        addCommand("info", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) {
                ffs.dumpInfo();
            }

        });
        addCommand("cat", new Cat());
        addCommand("put", new Put());
        addCommand("rm", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                for (String arg : args) {
                    ffs.delete(arg);
                }
            }

        });
        addCommand("rmall", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                // list() returns an array, so deleting entries does not disturb this iteration.
                for (String arg : ffs.list()) {
                    ffs.delete(arg);
                }
            }

        });
        addCommand("catall", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                for (String arg : ffs.list()) {
                    // Bytes are decoded with the platform default charset.
                    System.out.print(arg + "=[" + new String(ffs.cat(arg)) + "], ");
                }
                System.out.println();
            }

        });
        addCommand("reset", new FFSCommand() {

            @Override
            public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
                // Reopens read-only if it was opened so. loop reads the field on each command, so
                // later commands use the new instance.
                ffs.close();
                FFSTool.this.ffs = new FlatFileSystem(ffs.getFile(), ffs.isReadOnly());
            }

        });
    }

    private void addCommand(String name, FFSCommand cmd) {
        // The tool reference must be set before exec, since readLine and glob go through it.
        cmd.tool = this;
        cmd.name = name;
        commands.put(name, cmd);
    }

    public void loop() {
        while (true) {
            try {
                System.out.print("FFS> ");

                String[] arg = ParseUtils.shlex(readLine());
                if ( arg.length > 0 ) {
                    // arg[0] selects the handler; the remaining arg.length - 1 words, from index
                    // 1, become its arguments, so "cat a b" passes [a, b].
                    command(arg[0]).exec(ffs, Arrays.asList(ArrayUtils.clone(arg, 1, arg.length - 1)));
                }

            } catch (EOFException e) {
                // End of input ends the loop; any other exception is printed and the prompt
                // returns.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private FFSCommandIfc command(String cmd) {
        // An unknown name yields the help command instead of null.
        return Python.or(commands.get(cmd), help);
    }

    String readLine() throws IOException {
        String line = stdin.readLine();
        // A null line means end of input; the EOFException ends loop and also aborts a command
        // waiting at a prompt.
        if ( line == null ) { throw new EOFException(); }
        line = line.trim();
        return line;
    }

    private void help() {
        System.out.println("Available commands:");
        ArrayList<String> cmds = new ArrayList<String>(commands.keySet());
        Collections.sort(cmds);
        // The no-op empty name is left out of the listing.
        cmds.remove("");
        for (String cmd : cmds) {
            System.out.println(cmd);
        }
    }



    public List<String> glob(List<String> args) {
        String[] list = ffs.list();
        ArrayList<String> res = new ArrayList<String>(args.size() * 2);
        for (String path : args) {
            // Words without * or ? are kept as typed, even if no such entry exists.
            if ( this.isPattern(path) ) {
                String pat = toPattern(path);
                res.addAll(find(pat, list));
            } else {
                res.add(path);
            }
        }
        return res;
    }

    public ArrayList<String> find(String pat, String[] list) {
        ArrayList<String> res = new ArrayList<String>();
        for (String s : list) {
            if ( s.matches(pat) ) {
                res.add(s);
            }
        }
        return res;
    }

    private boolean isPattern(String path) {
        return path.indexOf('*') != -1 || path.indexOf('?') != -1;
    }

    private String toPattern(String path) {
        // Dots are escaped before * becomes ".*", otherwise that dot would be escaped too;
        // "a*.txt" becomes "a.*\.txt", and String.matches then requires the whole name to match.
        return path.replace(".", "\\.").replace("*", ".*").replace("?", ".");
    }

    public static void main(String[] arr) throws Exception {

        FFSOptions opt = new FFSOptions(arr);
        FFSTool tool = new FFSTool(opt);

        // With only the file name, run interactively; otherwise the second word is the command and
        // the rest its arguments.
        if ( opt.args.size() == 1 ) {
            tool.loop();
        } else {
            tool.command(opt.args.get(1)).exec(tool.ffs, opt.args.subList(2, opt.args.size()));
        }

    }

}
