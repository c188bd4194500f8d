package com.dorsavia.util;

import java.util.Comparator;
import java.util.Objects;

public final class Compare {

    private Compare() {
    }

    /** Null-safe equals. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Nulls first, then Comparable order, else string order. */
    @SuppressWarnings("unchecked")
    public static <V> Comparator<V> getUniversalComparator() {
        return PropUtils.createComparator();
    }
}
