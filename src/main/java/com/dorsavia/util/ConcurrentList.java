/*
 * Copy-on-write list: add and remove clone the current list under the lock, change the clone and
 * publish it through the volatile field, so this class never changes a list after getList has
 * returned it.
 */
package com.dorsavia.util;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentList<T> {

    private volatile ArrayList<T> list;

    public ConcurrentList() {
        this(8);
    }

    public ConcurrentList(int capacity) {
        list = new ArrayList<T>(capacity);
    }

    public List<T> getList() {
        return list;
    }

    public synchronized boolean add(T obj) {
        @SuppressWarnings("unchecked")
        ArrayList<T> clone = (ArrayList<T>) list.clone();
        boolean res = clone.add(obj);
        list = clone;
        return res;
    }

    public synchronized boolean remove(T obj) {
        @SuppressWarnings("unchecked")
        ArrayList<T> clone = (ArrayList<T>) list.clone();
        boolean res = clone.remove(obj);
        list = clone;
        return res;
    }
}
