/*
 * Iterates several collections one after another, keeping one iterator per collection and a cursor
 * on the one in use; the cursor only moves forward, inside next, past exhausted iterators.
 */
package com.dorsavia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utility to iterate over a set of collections
 */
public class CombinedIterator<V> implements Iterator<V> {

    List<Iterator<V>> iterators;
    int cursor = 0;

    public CombinedIterator(Collection<? extends Collection<V>> parentCollection) {
        iterators = new ArrayList<Iterator<V>>(parentCollection.size());
        for (Collection<V> collection : parentCollection)
            iterators.add(collection.iterator());
    }

    @Override
    public boolean hasNext() {
        for (int i = cursor; i < iterators.size(); ++i)
            if (iterators.get(i).hasNext())
                return true;
        return false;
    }

    @Override
    public V next() {
        // Indexing past the last iterator throws from the list, and that becomes the
        // NoSuchElementException the Iterator contract requires.
        try {
            for (;;) {
                Iterator<V> iterator = iterators.get(cursor);
                if (iterator.hasNext()) {
                    return iterator.next();
                } else {
                    ++cursor;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        // hasNext never moves the cursor, so this removes the element the last next call returned.
        iterators.get(cursor).remove();
    }

}
