/*
 * Wraps an IntHashMap2 in a copy-on-write scheme. Each put, remove and putAll copies the current
 * table under the object's lock, changes the copy and publishes it through a volatile field.
 * Reads, iteration and visits go without a lock to whichever table is current, so those writers
 * never change a table a reader already holds.
 */
package com.dorsavia.util;

import java.util.Iterator;

public final class ConcurrentIntMap<V> implements IntMap<V> {

    private volatile IntHashMap2<V> table;
    /**
     * Size of the fresh table that clear creates; when the map is built from existing content, it
     * is that content's size.
     */
    private final int initialCapacity;

    public ConcurrentIntMap() {
        this(16);
    }

    public ConcurrentIntMap(int capacity) {
        this.initialCapacity = capacity;
        table = new IntHashMap2<V>(capacity);
    }

    public ConcurrentIntMap(IntHashMap2<V> initialContent) {
        // The given table is used as is rather than copied; clone passes it a fresh copy, so the
        // two maps hold different table objects.
        this.table = Check.notNull(initialContent);
        this.initialCapacity = table.size();
    }

    @Override
    public synchronized void clear() {
        this.table = new IntHashMap2<V>(this.initialCapacity);
    }

    @Override
    public boolean containsKey(int key) {
        return table.containsKey(key);
    }

    @Override
    public boolean containsValue(V value) {
        return table.containsValue(value);
    }

    @Override
    public V get(int key) {
        return table.get(key);
    }

    @Override
    public int[] getKeyArray() {
        return table.getKeyArray();
    }

    @Override
    public boolean isEmpty() {
        return table.isEmpty();
    }

    @Override
    public void visit(Visitor<V> v, Object context) {
        table.visit(v, context);
    }

    @Override
    public void typedVisit(com.dorsavia.util.IntMap.TypedVisitor<V> v, Object context) {
        table.typedVisit(v, context);
    }

    @Override
    public IntIterator keys() {
        return table.keys();
    }

    @Override
    public IntIterator unsafeKeys() {
        return table.unsafeKeys();
    }

    @Override
    public Iterable<Entry<V>> entries() {
        return table.entries();
    }

    @Override
    public synchronized V put(int key, V value) {
        IntHashMap2<V> newTable = table.copy();
        V retval = newTable.put(key, value);
        this.table = newTable;
        return retval;
    }

    @Override
    public synchronized V remove(int key) {
        IntHashMap2<V> newTable = table.copy();
        V retval = newTable.remove(key);
        this.table = newTable;
        return retval;
    }

    @Override
    public int size() {
        return table.size();
    }

    @Override
    public Iterator<V> iterator() {
        return table.values();
    }

    @Override
    public synchronized void putAll(IntMap<? extends V> map) {
        IntHashMap2<V> newTable = table.copy();
        newTable.putAll(map);
        this.table = newTable;
    }

    @Override
    public ConcurrentIntMap<V> copy() {
        return clone();
    }
    
    @Override
    public ConcurrentIntMap<V> clone() {
        IntHashMap2<V> newTable = table.copy();
        return new ConcurrentIntMap<V>(newTable);
    }
    
    @Override
    public V[] toArray(V[] arr) {
        return AbstractIntMap.toArray(this, arr);
    }
    
    @Override
    public int getCollisions() {
        return table.getCollisions();
    }
    
    @Override
    public synchronized V putIfAbsent(int key, V value) {
        // Runs under the same lock as put and remove, so no other writer can insert the key
        // between the check and the put; Java monitors are reentrant, so the nested put can take
        // the lock again.
        return containsKey(key) ? get(key) : put(key, value);
    }
    
    @Override
    public void store(int key, V value) {
        // Unlike put, this writes straight into the current table without copying or locking, so
        // readers holding that table see the change.
        table.store(key, value);
    }
}
