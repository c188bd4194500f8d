package com.dorsavia.util;

import java.util.Comparator;

public final class CompareUtils {

    private static final Comparator<Object> STRING_COMPARATOR =
            Comparator.nullsFirst(Comparator.comparing(String::valueOf));

    private CompareUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return Compare.equals(a, b);
    }

    /** Compares the string forms of two objects, nulls first. */
    public static Comparator<Object> getStringComparator() {
        return STRING_COMPARATOR;
    }
}
