package com.dorsavia.util;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> T[] copyOf(T[] a, int length) {
        return Arrays.copyOf(a, length);
    }

    public static String[] addAll(String[] a, String[] b) {
        String[] res = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    public static byte[] addAll(byte[] a, byte[] b) {
        byte[] res = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    /** @return len elements of a from index from */
    public static String[] clone(String[] a, int from, int len) {
        return Arrays.copyOfRange(a, from, from + len);
    }

    public static boolean contains(int[] a, int value) {
        for (int v : a)
            if (v == value)
                return true;
        return false;
    }
}
