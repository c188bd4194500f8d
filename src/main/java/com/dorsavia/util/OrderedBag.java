package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Bag keeping insertion order. Copy-on-write: add and remove publish a new array, so a visit
 * needs no lock and sees the content of its start.
 */
public class OrderedBag<T> implements Bag<T> {
    private final static Log log = Logging.get(OrderedBag.class);

    private final T[] empty;
    private volatile T[] array;

    @SuppressWarnings("unchecked")
    public OrderedBag(Class<T> componentClass, int capacity) {
        this.empty = (T[]) Array.newInstance(componentClass, 0);
        this.array = empty;
    }

    @Override
    public synchronized void add(T o) {
        T[] a = Arrays.copyOf(array, array.length + 1);
        a[a.length - 1] = o;
        array = a;
    }

    @Override
    public synchronized boolean remove(T o) {
        T[] a = array;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == o) {
                T[] b = Arrays.copyOf(a, a.length - 1);
                System.arraycopy(a, i + 1, b, i, a.length - i - 1);
                array = b;
                return true;
            }
        }
        return false;
    }

    @Override
    public void visit(Acceptor<T> visitor, Object param) {
        for (T t : array) {
            try {
                visitor.accept(t, param);
            } catch (Exception ex) {
                log.error(ex, ex);
            }
        }
    }

    @Override
    public int size() {
        return array.length;
    }

    public T get(int i) {
        return array[i];
    }

    @Override
    public boolean contains(T o) {
        for (T t : array)
            if (t == o)
                return true;
        return false;
    }

    @Override
    public synchronized void clear() {
        array = empty;
    }
}
