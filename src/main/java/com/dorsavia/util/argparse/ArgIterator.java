package com.dorsavia.util.argparse;

/**
 * Cursor over command-line arguments.
 */
public class ArgIterator {
    private final String[] args;
    private int pos;

    public ArgIterator(String[] args) {
        this.args = args;
    }

    public boolean hasNext() {
        return pos < args.length;
    }

    public String next() {
        if (pos >= args.length)
            throw new java.util.NoSuchElementException();
        return args[pos++];
    }

    /** The argument next() returns next, without consuming it. */
    public String current() {
        return pos < args.length ? args[pos] : null;
    }
}
