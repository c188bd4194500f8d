package com.dorsavia.util;

import java.util.Iterator;

/**
 * Version of Iterator that returns plain longs.
 */
public interface LongIterator extends Iterator<Long> {
    /**
     * Returns the next key as a primitive long, avoiding the Long boxing of next().
     */
    public long nextLong();
}
