/*
 * Stores values under integer keys in a fixed array, placing each key at slot key modulo capacity,
 * so only keys inside a window narrower than the capacity can coexist. The window runs from an
 * inclusive lowest key to an exclusive upper bound. put widens it, and remove and trim shrink it
 * past empty slots at either end. With auto-overwrite on, a key above the window evicts the lowest
 * keys until it fits. The iterator walks the window in key order and yields only non-null values.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CircularBuffer<T> implements Iterable<T> {

    private final Object[] array;
    /**
     * Together with max this marks the key window, max being exclusive; both are -1 while the
     * buffer holds nothing.
     */
    private int min = -1;
    private int max = -1;
    private boolean empty = true;
    private boolean autoOverwrite;
    private int count = 0;

    public CircularBuffer(int capacity) {
        this.array = new Object[capacity];
    }

    @SuppressWarnings("unchecked")
    public void put(int key, T obj) {

        if (this.empty) {
            this.min = key;
            this.max = key + 1;
            this.array[idx(key)] = obj;
            this.empty = false;
            count = 1;

        } else {

            // A key below the window is accepted while the widened window still fits: with
            // capacity 4, min 10 and max 12, key 9 passes (12 - 9 = 3) but key 7 fails (12 - 7 =
            // 5).
            if (this.max - key > this.array.length) {
                throw new IllegalArgumentException("Key too small. Exceeds capacity of buffer (" + this.array.length
                        + "). Min=" + this.min + " max=" + this.max);

            } else if (key - this.min >= this.array.length) {

                // With that same window, key 14 gives 14 - 10 = 4 and would share slot 2 with key
                // 10, so it is rejected unless overwriting is enabled.
                if (!autoOverwrite) {
                    throw new IllegalArgumentException("Key too big. Exceeds capacity of buffer (" + this.array.length
                            + "). Min=" + this.min + " max=" + this.max);
                } else {
                    putOver(key, obj);
                }
            } else {
                if (this.min > key) {
                    this.min = key;
                }
                if (this.max <= key) {
                    this.max = key + 1;
                }
                // The count grows only when the slot was empty; replacing the value of an existing
                // key leaves it unchanged.
                if (this.array[idx(key)] == null)
                    ++count;
                this.array[idx(key)] = obj;
            }
        }
    }

    /**
     * With keys 10 and 11 in a capacity-4 buffer, putting 14 removes 10, and remove's trim moves
     * min to 11. Since 14 - 11 = 3 now fits, the recursive put stores 14 in slot 2 and raises max
     * to 15. If eviction empties the buffer, that put takes the first-entry path.
     */
    private void putOver(int key, T obj) {
        while (key - min >= array.length && !isEmpty()) {
            remove(min);
        }
        trim();
        put(key, obj);
    }

    public T get(int key) {
        if (this.empty)
            return null;
        else if (key >= this.min && key < this.max) {
            return (T) this.array[idx(key)];
        } else {
            return null;
        }
    }

    public int size() {
        return this.max - this.min;
    }

    private int idx(int key) {
        return key % this.array.length;
    }

    public T remove(int key) {
        if (empty)
            return null;
        if (key >= this.min && key < this.max) {
            int idx = idx(key);
            @SuppressWarnings("unchecked")
            T old = (T) this.array[idx];
            this.array[idx] = null;
            trim();
            if (old != null)
                --count;
            return old;
        } else {
            return null;
        }
    }

    /**
     * Moves min up and max down past empty slots so both ends always hold a value; when they meet,
     * both reset to -1 and the empty flag is set so the next put starts a new window.
     */
    private void trim() {
        while (this.min < this.max && this.array[idx(this.min)] == null)
            ++this.min;
        while (this.min < this.max && this.array[idx(this.max - 1)] == null)
            --this.max;
        if (this.min == this.max) {
            this.max = -1;
            this.min = -1;
            this.empty = true;
        }
    }

    /**
     * Room is measured against the window span, not the count: keys 10 and 13 in capacity 4 leave
     * 0 available although only two slots are used.
     */
    public int available() {
        return this.array.length - size();
    }

    public boolean isEmpty() {
        return this.min == this.max;
    }

    public boolean canPut(final int key) {
        if (this.empty) {
            return true;
        } else if (this.max - key > this.array.length) {
            return false;
        } else if (key - this.min >= this.array.length) {
            return autoOverwrite;
        } else {
            return true;
        }
    }

    public void clear() {
        Arrays.fill(this.array, null);
        this.max = -1;
        this.min = -1;
        this.empty = true;
        this.count = 0;
    }

    public void setAutoOverwrite(boolean autoOverwrite) {
        this.autoOverwrite = autoOverwrite;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(128);
        s.append('{');
        for (int i = first(); i <= last(); ++i) {
            T val = get(i);
            if (val != null) {
                if (s.length() > 1) {
                    s.append(", ");
                }
                s.append(i).append(": ").append(val);
            }
        }
        s.append('}');
        return s.toString();
    }

    public int first() {
        return this.min;
    }

    public int last() {
        return this.max == -1 ? -1 : this.max - 1;
    }

    public int count() {
        return count;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {

            private int cur;
            private int next;
            private T nextVal;
            private T curVal = null;

            {
                // Starts one key before the window so the first search lands on the lowest
                // occupied key; once a search passes last(), nextVal stays null and iteration
                // ends.
                next = first() - 1;
                search();
            }

            public boolean hasNext() {
                return nextVal != null;
            }

            private void search() {
                while ((++next) <= last() && get(next) == null);
                nextVal = get(next);
            }

            public T next() {
                if (nextVal != null) {
                    curVal = nextVal;
                    cur = next;
                    search();
                    return curVal;
                } else {
                    throw new NoSuchElementException();
                }
            }

            public void remove() {
                if (curVal != null) {
                    CircularBuffer.this.remove(cur);
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }
}
