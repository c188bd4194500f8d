package com.dorsavia.util;

/**
 * Maps int primitive keys to objects; the int counterpart of {@link LongMap}.
 *
 * @param <V> the object type to which the ints map.
 */
public interface IntMap<V> extends Iterable<V>, Cloneable {

    int size();

    boolean isEmpty();

    V get(int key);

    boolean containsKey(int key);

    boolean containsValue(V value);

    V put(int key, V value);

    /** Puts only if the key is absent; returns the value already there, else put's result. */
    V putIfAbsent(int key, V value);

    /** Like put, without returning the previous value. */
    void store(int key, V value);

    V remove(int key);

    void clear();

    int[] getKeyArray();

    IntIterator keys();

    /** UNSAFE, INTERNAL USE ONLY. */
    IntIterator unsafeKeys();

    Iterable<Entry<V>> entries();

    void visit(Visitor<V> visitor, Object context);

    void typedVisit(TypedVisitor<V> visitor, Object context);

    V[] toArray(V[] arr);

    /** Number of keys sharing a bucket with another, -1 if not counted. */
    int getCollisions();

    void putAll(IntMap<? extends V> source);

    IntMap<V> copy();

    IntMap<V> clone();

    interface Entry<V> {
        int getKey();

        V getValue();
    }

    interface Visitor<V> {
        void onEntry(int key, V value, Object context);
    }

    /** Visits values by type; maps holding plain objects call onEntry only. */
    interface TypedVisitor<V> {
        void onEntry(int key, Object value, Object context);

        void onString(int key, char[] buf, int offset, int length, Object context);

        void onInt(int key, int value, Object context);

        void onLong(int key, long value, Object context);

        void onDouble(int key, double value, Object context);

        void onBool(int key, boolean value, Object context);

        void onChar(int key, char value, Object context);

        void onDate(int key, long time, Object context);

        void onNull(int key, Object context);
    }
}
