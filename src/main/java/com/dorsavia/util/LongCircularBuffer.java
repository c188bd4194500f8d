/*
 * Stores objects under long keys in a fixed array, placing each key at slot key modulo capacity,
 * and tracks the window of keys in use as min (inclusive) to max (exclusive). put widens this
 * window, or rejects the key if it falls outside capacity, unless autoOverwrite is set, in which
 * case the oldest keys are dropped first. remove and putOver call trim, which pulls min and max
 * inward past empty slots and resets the buffer to empty when nothing is left. The iterator walks
 * keys from first() to last() through get, skipping empty slots.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Not thread safe, requires external synchronization.
 *
 * @param <T>
 */
public class LongCircularBuffer<T> implements Iterable<T> {
    private static final Log log = Logging.get(LongCircularBuffer.class);

    /**
     * The window never spans more than array.length keys, so keys inside it never share a slot.
     */
    private final Object[] array;
    private final boolean autoOverwrite;
    /**
     * Both bounds are -1 while empty, which makes size() 0 and last() -1.
     */
    private long min = -1;
    private long max = -1; //max is excluded
    private boolean empty = true;
    /**
     * Counts non-null entries; unlike size(), it excludes gaps inside the window.
     */
    private int count = 0;

    public LongCircularBuffer(int capacity, boolean autoOverwrite) {
        this.autoOverwrite = autoOverwrite;
        this.array = new Object[capacity];
    }

    public void put(long key, T obj) {
        if (empty) {
            min = key;
            max = key + 1;
            array[idx(key)] = obj;
            empty = false;
            count = 1;
        } else {
            // Example with capacity 4, min 10, max 13: put(8) gives 13-8=5 > 4 and throws, while
            // put(9) gives 4 and lowers min to 9.
            if (max - key > array.length) {
                throw new IllegalArgumentException("Key too small. Exceeds capacity of buffer (" + array.length + "). Min=" + min + " max=" + max);
            } else if (key - min >= array.length) {
                if (!autoOverwrite) {
                    throw new IllegalArgumentException("Key too big. Exceeds capacity of buffer (" + array.length + "). Min=" + min + " max=" + max);
                }
                if (log.isDebugEnabled())
                    log.debug("Key %s too big. Remove old packets to fit in the buffer length. buffer_length=%s min=%s max=%s",
                            key, array.length, min, max);
                putOver(key, obj);

            } else {
                if (min > key) min = key;
                if(max <= key) max = key+1;
                // Overwriting an existing key leaves count unchanged.
                if (array[idx(key)] == null) count++;
                array[idx(key)] = obj;
            }
        }

    }

    private void putOver(long key, T obj) {
        // Each remove(min) trims, so min skips over gaps. If everything is removed, isEmpty() ends
        // the loop and put starts a fresh window at key.
        while (key - min >= array.length && !isEmpty()) {
            remove(min);
        }
        trim();
        put(key, obj);

    }


    public T get(long key) {
        if (empty) return null;
        if (key < min || key >= max) {
            return null;
        } else {
            return (T) array[idx(key)];
        }
    }

    /**
     * Span of the window including null gaps, not the number of entries.
     */
    public int size() {
        return (int) (max - min);
    }

    private int idx(long key) {
        return (int) (key % array.length);
    }

    public T remove(long key) {
        if (empty) return null;
        if (key < min || key >= max) {
            return null;
        } else {
            int idx = idx(key);
            T old = (T) array[idx];
            array[idx] = null;
            // Bounds move only when the removed key sat at an edge of the window.
            trim();
            if (old != null) count--;
            return old;
        }
    }

    private void trim() {
        while (min < max && array[idx(min)] == null) min = min + 1;
        while (min < max && array[idx(max - 1)] == null) max = max - 1;
        if (min == max) {
            max = -1;
            min = -1;
            empty = true;
        }
    }

    public int available() {
        return array.length - size();
    }

    public boolean isEmpty() {
        // Relies on trim and clear setting both bounds to -1 when empty.
        return min == max;
    }

    public boolean canPut(long key) {
        if (empty) return true;
        if (max - key > array.length) return false;
        if (key - min >= array.length) return autoOverwrite;
        return true;
    }

    public void clear() {
        Arrays.fill(array, null);
        max = -1;
        min = -1;
        empty = true;
        count = 0;
    }

    public String toString() {
        StringBuilder s = new StringBuilder(128);
        s.append('{');
        for (long i = first(); i <= last(); i++) {
            T val = get(i);
            if (val != null) {
                if (s.length() > 1) s.append(", ");
                s.append(i).append(": ").append(val);
            }
        }
        s.append('}');
        return s.toString();
    }

    /**
     * @return least key in the buffer. This <i>is</i> the key, not an array index.
     * <code><pre>
     *   for (long i = first(); i <= last(); i++) {
     *      get(i);
     *   }
     * </pre></code>
     * @see #size()
     */
    public long first() {
        return min;
    }

    /**
     * @return the highest key in the buffer. This <i>is</i> the key, not an array index.
     * @see #size()
     */
    public long last() {
        return max == -1 ? -1 : max - 1;
    }

    /**
     * Count elements in the buffer. This is <i>not</i> {@link #size()}.
     *
     * @return number of elements in the buffer
     */
    public int count() {
        return count;
    }

    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private long cur, next;
            private T nextVal, curVal = null;

            {
                // Starts one below first() so the first search lands on first().
                next = first() - 1;
                search();
            }

            public boolean hasNext() {
                return nextVal != null;
            }

            private void search() {
                while ((++next <= last()) && get(next) == null) ;
                nextVal = get(next);
            }

            public T next() {
                if (nextVal != null) {
                    curVal = nextVal;
                    cur = next;
                    search();
                    return curVal;
                } else
                    throw new NoSuchElementException();
            }

            // next already lies beyond cur, so removing cur does not disturb iteration.
            public void remove() {
                if (curVal != null)
                    LongCircularBuffer.this.remove(cur);
                else
                    throw new NoSuchElementException();
            }
        };
    }
}
