/*
 * Holds the streams and terminal flags a command tree uses for output and input. Output defaults
 * to the process streams captured when the context is created. Input comes from an optional reader
 * and otherwise from StandardInput.
 */
package com.dorsavia.psrv.cli.tool;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class IOContext {


    private PrintStream stdout = System.out;
    private PrintStream stderr = System.err;

    private BufferedReader stdin;

    /**
     * Set at construction from the cli.interactive system property or from StandardInput, and
     * changeable later by setInteractive.
     */
    private boolean isInteractive
            = Boolean.getBoolean("cli.interactive") || StandardInput.isInteractive();
    private boolean acceptControlChars = true;

    public PrintStream getStdOut() {
        return stdout;
    }


    public void setStdIn(BufferedReader stdin) {
        this.stdin = stdin;
    }

    public void setStdOut(PrintStream out) {
        this.stdout = out;
    }

    public void setStdErr(PrintStream out) {
        this.stderr = out;
    }

    public PrintStream getStdErr() {
        return stderr;
    }

    /**
     * Replaces System.out for the whole process; contexts already created keep the stream they
     * captured.
     */
    public static void disableStdout() {
        System.setOut(new PrintStream(new NullOutput()));
    }

    /**
     * Reads from the set reader first. An EOFException, or an IOException whose text mentions
     * "closed", gives null. Other IOExceptions, and the case with no reader set, fall through to
     * StandardInput.
     */
    public String readLine() throws IOException {
        try {
            if (stdin != null) {
                return stdin.readLine();
            }
        } catch (IOException e) {
            // how to avoid inspecting the error message to determine its kind?
            if (e instanceof EOFException || e.toString().toLowerCase().contains("closed")) {
                return null;
            }
        }

        return StandardInput.reader().readLine();
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public void setInteractive(boolean interactive) {
        this.isInteractive = interactive;
    }

    public boolean acceptsControlChars() {
        return acceptControlChars;
    }

    public void setAcceptControlChars(boolean acceptControlChars) {
        this.acceptControlChars = acceptControlChars;
    }

    /**
     * Discards every byte written to it.
     */
    public static class NullOutput extends OutputStream {

        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len)  {
        }

    }

}
