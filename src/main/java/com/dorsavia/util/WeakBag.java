/*
 * Keeps elements only through weak references, packed at indexes 0 to size-1 of an array. Entries
 * whose referents were collected are squeezed out by visit, which compact calls with no consumer
 * and add runs when the array is full. The array doubles when compaction frees no room, and remove
 * and visit halve it while it is longer than the starting capacity and under half full.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class WeakBag<T> implements Bag<T> {

    private static final Log log = Logging.get(WeakBag.class);
    /**
     * Shrinking happens only while the array is longer than this, and clear resets to this length.
     */
    private final int minCapacity;

    private WeakReference<T>[] array;
    private int size;

    public WeakBag(int capacity) {
        minCapacity = capacity;
        // A capacity of zero still works, because add grows the array to max(0 * 2, 1) = 1.
        array = new WeakReference[capacity];
    }

    @Override
    public void add(T obj) {
        if(obj == null) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " does not support null values.");
        }
        if(size >= array.length) {
            // Compaction runs first, so slots of collected referents are reused before growing:
            // with length 4, size 4 and two cleared entries, size drops to 2 and no copy is made.
            compact();

            if(size >= array.length) {
                array = Arrays.copyOf(array, Math.max(size * 2, 1));
            }
        }
        array[size++] = new WeakReference<>(obj);
    }

    public void compact() {
        visit(null, null);
    }

    @Override public boolean remove(T obj) {
        if(obj == null) {
            return false;
        }
        for(int i = 0; i < size; ++i) {
            // Comparison is by identity; a cleared entry yields null, which never equals the
            // non-null obj.
            if(obj == array[i].get()) {
                array[i] = null; // for gc reference to obj may be released.
                if(size > 1) {
                    // The last entry fills the gap, so order is not kept. With one element, the
                    // slot simply stays null.
                    array[i] = array[size - 1];
                }
                --size;
                if(array.length > minCapacity) {
                    if(size < array.length / 2) {
                        // Example: with length 16, the size falling to 7 halves the array to 8.
                        array = Arrays.copyOf(array, array.length / 2);
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void visit(Acceptor<T> consumer, Object context) {
        // Next index to fill with a live entry; -1 means no dead slot has been seen yet.
        int firstEmptySlot = -1;
        T item;
        for(int i = 0; i < size; i++) {
            item = array[i] != null ? array[i].get() : null;
            if(item == null) {
                // mark for compress
                if(firstEmptySlot == -1) {
                    firstEmptySlot = i;
                }
                continue;
            }
            else if(consumer != null) {
                try {
                    // A failing consumer is logged, and the remaining items are still visited.
                    consumer.accept(item, context);
                }
                catch(Exception ex) {
                    log.error(ex, ex);
                }
            }

            // Moving each live entry into the earliest gap keeps live entries in their original
            // order.
            if(firstEmptySlot != -1) {
                // shift to the left
                array[firstEmptySlot] = array[i];
                // mark the thing that has left as null;
                array[i] = null;

                // now increase the empty marker
                firstEmptySlot++;
            }
        }

        // the array now is shifted, the new size is the first empty slot.
        // Note: if firstEmptySlot == -1 there were no empty slots, so no shift was needed.
        if(firstEmptySlot != -1) {
            // Example: with size 5 and slot 1 cleared, slots 2 to 4 move to 1 to 3 and
            // firstEmptySlot ends at 4.
            size = firstEmptySlot;

            if(array.length > minCapacity) {
                if(size < array.length / 2) {
                    array = Arrays.copyOf(array, array.length / 2);
                }
            }
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(T listener) {
        for(int i = 0; i < size; i++) {
            // A null argument matches any cleared entry that has not yet been compacted.
            if(array[i].get() == listener) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        size = 0;
        if(array.length > minCapacity) {
            // A grown array is replaced; otherwise the existing array is emptied in place.
            array = new WeakReference[minCapacity];
        }
        else {
            Arrays.fill(array, null);
        }
    }

    public T get(int i) {
        return array[i] != null ? array[i].get() : null;
    }

    /**
     * Backing array length, not the number of elements.
     */
    public int arraySize() {
        return array.length;
    }
}
