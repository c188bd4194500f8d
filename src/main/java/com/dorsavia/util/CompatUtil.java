package com.dorsavia.util;

import java.util.Objects;

public final class CompatUtil {

    private CompatUtil() {
    }

    /** Equal values of the same class; arrays are compared by content. */
    public static boolean strongEquals(Object a, Object b) {
        return a == b || a != null && b != null && a.getClass() == b.getClass() && Objects.deepEquals(a, b);
    }
}
