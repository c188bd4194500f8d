package com.dorsavia.util;

/**
 * Hash map on int primitive keys; an {@link IntMap}, unlike {@link IntHashMap}.
 */
public class IntHashMap3<V> extends IntHashMap2<V> {

    public IntHashMap3() {
        super();
    }

    public IntHashMap3(int capacity) {
        super(capacity);
    }

    public IntHashMap3(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    @Override
    public IntHashMap3<V> copy() {
        return (IntHashMap3<V>) super.copy();
    }
}
