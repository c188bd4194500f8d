package com.dorsavia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A table of {@link Set Sets} of values, indexed by a key object.<br>
 * It can be used in a persistent version, where a modified set is put back into the map.
 * A remove removes the internal set if the set becomes empty.
 */
public class SetMap<K, V> {
    /**
     * Every key normally maps to a non-empty set, because remove drops a set once it becomes
     * empty. clearSet and getSet can still leave an empty set under a key, and containsKey and
     * size then count that key.
     */
    private Map<K, Set<V>> table;
    /**
     * When true, every change writes the set back with table.put, so the table sees each
     * modification as a put of the whole set.
     */
    private boolean persistent;

    private final Supplier<Set<V>> setFactory;

    public SetMap() {
        this(new HashMap<K, Set<V>>(), HashSet::new);
    }

    public SetMap(final Supplier<Set<V>> setFactory) {
        this(new HashMap<K, Set<V>>(), setFactory);
    }

    public SetMap(final int initialCapacity) {
        this(new HashMap<K, Set<V>>(initialCapacity), HashSet::new);
    }

    public SetMap(final Map<K, Set<V>> impl) {
        this(impl, HashSet::new);
    }

    public SetMap(final Map<K, Set<V>> impl, final Supplier<Set<V>> setFactory) {
        this.table = impl;
        this.setFactory = setFactory;
    }

    /**
     * Same as {@link #put(Object, Object)} but as method name is shorter.
     */
    public void add(K key, V object) {
        put(key, object);
    }

    /**
     * Add an object to a set if not already existent.
     */
    public synchronized void put(K key, V object) {
        Set<V> set = table.get(key);
        // In non-persistent mode a new set is stored before the value is added. In persistent mode
        // it is stored only by the put after add, so an empty set is never written.
        if (set == null) {
            set = setFactory.get();
            if (!persistent) {
                table.put(key, set);
            }
        }
        set.add(object);
        if (persistent) {
            table.put(key, set);
        }
    }

    /**
     * Test if the list contains the object for the given key.
     */
    public synchronized boolean contains(K key, V object) {
        Set<V> set = table.get(key);
        if (set == null)
            return false;
        return set.contains(object);
    }

    /**
     * Convenience method, to test for the presence of a key in the map
     */
    public synchronized boolean containsKey(K key) {
        return table.containsKey(key);
    }

    /**
     * Remove an object from a key set.
     */
    public synchronized void remove(K key, V object) {

        Set<V> set = table.get(key);
        if (set == null)
            return;
        // The emptiness check runs only when a value was actually removed, so removing an absent
        // value never drops or rewrites the set.
        if (set.remove(object)) {
            if (set.size() == 0)
                table.remove(key);
            else if (persistent)
                table.put(key, set);
        }
    }

    /**
	 * Remove the entire set
	 */
	public synchronized Set<V> removeSet(K key) {
    	// Returns the removed set, or null if the key had none.
    	return table.remove(key);
	}

	/**
     * Remove an object from all key sets.
     */
    public synchronized void removeElement(V object) {
        removeFromAllSets(object);
    }



    /**
     * Remove an object from all key sets and returns
     * the corresponding set of keys.
     */
    public synchronized Collection<K> removeFromAllSets(V object) {
        // Keys are collected into a separate list first, because remove can delete table entries.
        // Removing while iterating a HashMap entry set would throw
        // ConcurrentModificationException.
        Collection<K> removed = getKeysFor(object);
        for(K key : removed) {
            remove(key, object);
        }
        return removed;
    }
    /**
     * Get all the keys where the object is present in the associated set
     */
    public synchronized Collection<K> getKeysFor(V object) {
        ArrayList<K> res = new ArrayList<K>();
        for(Map.Entry<K, Set<V>> e : table.entrySet()) {
            if (e.getValue().contains(object)) {
                res.add(e.getKey());
            }
        }
        return res;
    }

    /**
     * Counts keys, not values.
     */
    public synchronized int size() {
        return table.size();
    }

    public synchronized boolean isEmpty() {
        return table.isEmpty();
    }

    public synchronized void clearSet(Object key) {
        Set<V> set = table.get(key);
        if (set == null) {
            return;
        }

        set.clear();
        if (persistent) {
            table.put((K)key, set);
        }
    }

    public synchronized void clear() {
        table.clear();
    }

    /**
     * Get set as plain array
     */
    @SuppressWarnings("unchecked")
    public synchronized Object[] toArray(Object key) {
        Set<V> set = table.get(key);
        if (set == null)
            return Empty.OBJECT_ARRAY;
        return set.toArray();
    }


    /**
     * Get the set associated to the given key. Usually, you will iterate over
     * the set instead of acting on the set directly, to avoid concurrency
     * problem (for non persistent mode).
     * 
     * @param key
     *            the key for which we want to access the corresponding set
     * @return the set
     */
    public synchronized Set<V> getSet(K key) {
        // Returns the live set, or null. Changes made through it skip the persistent write-back
        // and the removal of empty sets.
        return table.get(key);
    }

    public synchronized Set<V> getSetCopy(K key) {
    	Set<V> set = table.get(key);
    	// The copy is always a HashSet, whatever the set factory builds. A missing key gives an
    	// empty set, never null.
    	return set  == null ? new HashSet<V>(2) : new HashSet<V>(set);
    }

    /**
     * Get all the list of this map.
     * 
     * @return the sets list
     */
    public synchronized Collection<Set<V>> sets() {
        // Live view of the table, not a copy.
        return table.values();
    }

    /**
     * Get one set containing all the values of the map.
     * 
     * @return the union of all sets
     */
    public synchronized Set<V> getAllInOne() {

        Set<V> rep = new HashSet<V>();

        for (Set<V> set : table.values()) {
            for(V val : set) {
                rep.add(val);
            }
        }

        return rep;
    }

    public synchronized Set<K> keySet() {
        return table.keySet();
    }

    public synchronized Iterator<V> iterator(K key) {

        Set<V> set = table.get(key);
        if (set == null)
            return Empty.ITERATOR;
        return set.iterator();
    }

    protected void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * @param key
     *            A key
     * @return The size of the sub-set associated with this key
     */
    public synchronized int getSize(K key) {
        Set<V> s = getSet(key);
        return s == null ? 0 : s.size();
    }

    public synchronized V getAny(K key) {
        Set<V> s = getSet(key);
        // Which element comes back depends on the set's iteration order.
        return s == null || s.isEmpty() ? null : s.iterator().next();
    }

    @Override
    public String toString() {
        return "SetMap:" + table.toString();
    }
}
