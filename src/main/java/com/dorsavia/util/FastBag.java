/*
 * Unordered bag, compared by identity, kept in an array whose first size slots hold the elements.
 * add doubles the array when it is full. remove moves the last element into the freed slot, so
 * order is not kept, and halves the array once it is less than half used while still larger than
 * the initial capacity. visit passes each element to an acceptor and logs any exception instead of
 * propagating it, so one failing call does not stop the rest.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Optimized for rare add/remove operations and fast acceptor iterations
 *
 * @param <T>
 */
public class FastBag<T> implements Bag<T> {
    private final static Log log = Logging.get(FastBag.class);

    public FastBag(final Class<T> componentClass, final int capacity) {
        this.componentClass = componentClass;
        this.minCapacity = capacity;
        this.array = (T[]) Array.newInstance(componentClass, capacity);
    }

    private final Class<T> componentClass;
    private final int minCapacity;
    private int size;
    private T[] array;

    @Override
    public void add(T obj) {
        if (size >= array.length) {
            // Grow array
            array = Arrays.copyOf(array, Math.max(size*2, 1));
        }
        array[size++] = obj;
    }

    @Override
    public boolean remove(T obj) {
        for (int i = 0; i < size; i++) {
            // Matches by reference, not equals, and removes only the first occurrence.
            if (obj == array[i]) {
                array[i] = null;
                if (size > 1) {
                    // Filling the hole with the last element keeps the live elements together in
                    // the first size slots.
                    array[i] = array[size-1];
                }
                size--;
                // Example: minCapacity 4, length 16, size falls to 7, so the array shrinks to 8.
                if (array.length > minCapacity && size < array.length / 2) {
                    // Shrink array
                    array = Arrays.copyOf(array, array.length / 2);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void visit(Acceptor<T> consumer, Object context) {
        for (int i = 0; i < size; i++) {
            try {
                consumer.accept(array[i],context);
            } catch (Exception ex) {
                log.error(ex,ex);
            }
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(T listener) {
        for (int i = 0; i < size; i++) {
            if (array[i] == listener) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        this.size=0;
        // A grown array is replaced by a new one at minCapacity; otherwise its slots are nulled so
        // cleared elements can be collected.
        if (array.length > minCapacity) {
            array = (T[]) Array.newInstance(componentClass, minCapacity);
        } else {
            Arrays.fill(array, null);
        }
    }

    /**
     * returns the object at index i
     * @param i index of wanted object in internal array
     * @return object at index i of the internal array
     */
	public T get(int i) {
		// The index is checked only against the array length, not against size.
		return this.array[i];
	}
	
	/**
	 * 
	 * @return the size of the internal array
	 */
	public int	arraySize() {
		return this.array.length;
	}
}
