package com.dorsavia.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Python-style integer range: start is included, stop is excluded, and step may be negative but
 * never zero.
 */
public class Range {

    final public int start, stop, step;

    public Range(int start, int stop, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("step argument must not be zero");
        }

        this.start = start;
        this.stop = stop;
        this.step = step;
    }

    public Range(int start, int stop) {
        this(start, stop, 1);
    }

    /**
     * Does the actual computation of the set of integers included in this collection.
     * Note that no cache nor intermediate collections are used to keep the computed values;
     * consequently, each call to this method on a non-empty range returns a new (and possibly large) array.
     *
     * @return Returns an array corresponding to this collection.
     */
    public int[] toArray() {
        // Empty when start is already at or past stop in the step's direction, e.g. Range(5, 5) or
        // Range(0, 5, -1).
        if (start >= stop && step >= 0 || start <= stop && step < 0) {
            return Empty.INT_ARRAY;
        }
        final int delta = stop - start;
        // We want size = 1 + ceil((range - 1) / step), e.g.
        //  range=3, step=5 -> size=1
        //  range=9, step=5 -> size=2
        //  range=8, step=5 -> size=2
        //  range=11, step=5 -> size=3
        final int size = delta % step == 0 ? delta / step : (delta + step) / step; // (delta % step == 0 ? delta : delta+step) / step
        final int[] arr = new int[size];
        for (int i = 0, val = start; i < size; i++, val += step) {
            arr[i] = val;
        }
        return arr;
    }

    public IntArray toIntArray() {
        return new IntArray(this.toArray());
    }

    /**
     * @return Returns an array corresponding to this collection, but as Strings instead.
     */
    public String[] toStringArray() {
        final int[] arr = this.toArray();
        final String[] sarr = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            sarr[i] = String.valueOf(arr[i]);
        }
        return sarr;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.toArray());
    }

    public IntArray filter(Method func, Object target) throws IllegalAccessException, InvocationTargetException {
        IntArray res = new IntArray();
        // Each call rebuilds the full array.
        for (final int val : toArray()) {
            Object test = func.invoke(target, val);
            // Only an exact Boolean.TRUE keeps the value; null or non-Boolean results drop it.
            if (Boolean.TRUE.equals(test)) res.add(val);
        }
        return res;
    }

    /**
     * Checked reflection exceptions are wrapped in RuntimeException; runtime exceptions are
     * rethrown unchanged.
     */
    public IntArray sfilter(Method func, Object target) {
        try {
            return filter(func, target);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public IntArray filter(Method m) throws IllegalAccessException, InvocationTargetException {
        return filter(m, null);
    }
}
