package com.dorsavia.util;

/**
 * Argument guards returning the checked value.
 */
public final class Check {

    private Check() {
    }

    public static <T> T notNull(T value) {
        if (value == null)
            throw new NullPointerException();
        return value;
    }

    public static <T> T notNull(String what, T value) {
        if (value == null)
            throw new NullPointerException(what + " is null");
        return value;
    }

    public static int isInt(String name, long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new IllegalArgumentException(name + " out of int range: " + value);
        return (int) value;
    }

    /** Accepts the new value if none is set yet or if it is the one already set. */
    public static <T> T unsetOrSame(String name, T value, T current) {
        if (current != null && current != value)
            throw new IllegalStateException(name + " already set to " + current);
        return value;
    }
}
