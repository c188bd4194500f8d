package com.dorsavia.util;

import java.util.Iterator;

/**
 * Iterator whose remove is unsupported.
 */
public class ReadOnlyIterator<T> implements Iterator<T> {
    private final Iterator<T> it;

    public ReadOnlyIterator(Iterator<T> it) {
        this.it = it;
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public T next() {
        return it.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read-only iterator");
    }
}
