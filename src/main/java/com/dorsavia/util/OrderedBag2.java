package com.dorsavia.util;

/**
 * Copy-on-write ordered bag that may be visited and read by index without locking.
 */
public class OrderedBag2<T> extends OrderedBag<T> {

    public OrderedBag2(Class<T> componentClass, int capacity) {
        super(componentClass, capacity);
    }
}
