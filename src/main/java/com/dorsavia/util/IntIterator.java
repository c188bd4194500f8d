package com.dorsavia.util;

import java.util.Iterator;

/**
 * Version of Iterator that returns plain ints.
 */
public interface IntIterator extends Iterator<Integer> {
    int nextInt();
}
