/*
 * Turns a Throwable and its cause chain into a short count followed by, for each throwable, its
 * class name, its message and its Java-serialized stack trace. The entries are written innermost
 * cause first. Reading rebuilds the chain as FakeThrowable objects that keep the recorded class
 * name for toString, so the recorded exception classes are never instantiated.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StackSerializer implements Serializer<Throwable> {
    public void serialize(Throwable t, OutputStream out) throws IOException {
        List<Throwable> stacks = flatten(t);
        IO.writeShort(out, stacks.size());
        for (Throwable throwable : stacks) {
            IO.writeString(out, throwable.getClass().getName());
            IO.writeString(out, throwable.getMessage());
            IO.writeJavaObject(out, throwable.getStackTrace());
        }
    }

    /**
     * Inserting at index 0 reverses the chain: for A caused by B the list is [B, A]. The contains
     * check stops at a throwable already seen, which ends a cyclic cause chain, and null gives an
     * empty list.
     */
    private List<Throwable> flatten(Throwable t) {
        ArrayList<Throwable> res = new ArrayList<Throwable>();
        if (t == null) return res;
        for (Throwable c = t; c != null && !res.contains(c); c = c.getCause())
            res.add(0, c);
        return res;
    }

    public Throwable deserialize(InputStream in) throws IOException {
        Throwable res = null;
        int depth = IO.readShort(in);
        for (int i=0; i<depth; i++)
            try {
                String className = IO.readString(in);
                String message = IO.readString(in);
                StackTraceElement[] stack = (StackTraceElement[]) IO.readJavaObject(in);
                // Each new entry takes the previous one as its cause, so [B, A] becomes A with
                // cause B. A count of 0 returns null.
                res = new FakeThrowable(res, className, message, stack);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        return res;
    }

    private class FakeThrowable extends Throwable {
        private final String className;

        public FakeThrowable(Throwable cause, String className, String message, StackTraceElement[] stack) {
            super(message, cause);
            setStackTrace(stack);
            this.className = className;
        }

        @Override
        public String toString() {
            String message = getLocalizedMessage();
            return message != null ? className + ": " + message : className;
        }
    }
}
