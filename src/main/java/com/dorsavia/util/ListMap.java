/*
 * Multimap from keys to lists of values, backed by a HashMap whose lists are created lazily
 * through createList: an ArrayList by default, a LinkedList in LinkedListMap. Single-value
 * removals drop a key once its list empties, so containsKey and size, which counts keys rather
 * than values, normally reflect only non-empty lists. getList, getLists and the entry and key sets
 * expose the live structures, so edits through them write straight into the map.
 */
package com.dorsavia.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListMap<K, V> implements Serializable {

    private static final long serialVersionUID = 5819395625393587064L;

    /**
     * Protected so subclasses can remove keys directly, as ListMapCollection does.
     */
    protected HashMap<K, List<V>> table;

    public static class LinkedListMap<K, V> extends ListMap<K, V> {

        @Override
        protected List<V> createList(final Collection<V> values) {
            if (values == null) {
                return new LinkedList<V>();
            }
            return new LinkedList<V>(values);
        }
    }

    public ListMap() {
        this.table = new HashMap<K, List<V>>();
    }

    public ListMap(int capacity) {
        this.table = new HashMap<K, List<V>>(capacity);
    }

    /**
     * A null argument yields an empty list; otherwise the values are copied, so later changes to
     * the source do not reach the map.
     */
    protected List<V> createList(final Collection<V> values) {
        if (values == null) {
            return new ArrayList<V>();
        }
        return new ArrayList<V>(values);
    }

    /**
     * Returns the list's add result, which ListMapCollection passes on as its Collection.add
     * result.
     */
    protected boolean add0(K key, V object) {
        List<V> list = table.get(key);
        if (list == null) {
            list = createList(null);
            table.put(key, list);
        }
        return list.add(object);
    }    

    public void add(K key, V object) {
        add0(key, object);
    }

    public boolean contains(Object key, Object object) {
        List<V> list = table.get(key);
        if (list == null) {
            return false;
        }

        return list.contains(object);
    }

    public boolean containsKey(Object key) {
        return table.containsKey(key);
    }

    /**
     * Removes only the first equal element, as List.remove(Object) does.
     */
    public void remove(K key, V object) {
        List<V> list = table.get(key);
        if (list == null) {
            return;
        }

        list.remove(object);
        if (list.size() == 0) {
            table.remove(key);
        }
    }

    public List<V> removeList(Object key) {
        return table.remove(key);
    }

    public V removeFirst(final Object key) {
        List<V> list = table.get(key);
        if (list == null) {
            return null;
        }
        // Relies on stored lists being non-empty, which the key-dropping removals maintain.
        V value = list.remove(0);
        if (list.size() == 0) {
            table.remove(key);
        }
        return value;
    }

    public void removeElement(Object element) {
        for (Iterator<List<V>> it = table.values().iterator() ; it.hasNext() ;) {
            List<V> list = it.next();
            // Loops until no occurrence remains in this list: for [a, b, a] and a, two removals
            // leave [b] and the third returns false. it.remove runs at most once per list because
            // an empty list stops the loop.
            while (list.remove(element)) {
                if (list.isEmpty()) {
                    // list is empty, removing the entry.
                    it.remove();
                }
            }
        }
    }

    public int size() {
        return table.size();
    }

    public synchronized boolean isEmpty() {
        return table.isEmpty();
    }

    public void clear() {
        table.clear();
    }

    public Object[] toArray(Object key) {
        List<V> list = table.get(key);
        if (list != null) {
            return list.toArray();
        }
        return Empty.OBJECT_ARRAY;
    }

    /**
     * If the key is not found, returns an array of zero length.
     */
    @SuppressWarnings("unchecked")
    public V[] toArray(K key, V[] a) {
        List<V> list = table.get(key);
        if (list != null) {
            return list.toArray(a);
        }
        // Builds a zero-length array with the same component type as a, never a itself.
        return (V[])Array.newInstance(a.getClass().getComponentType(), 0);
    }

    public List<V> getList(K key) {
        return table.get(key);
    }

    public List<V> getSafeList(K key) {
        List<V> list = table.get(key);
        // Both branches return a fresh copy, so callers may change it without touching the map.
        return list == null ? new ArrayList<V>(1) : new ArrayList<V>(list);
    }

    public Collection<List<V>> getLists() {
        return table.values();
    }

    public Set<Map.Entry<K, List<V>>> getListsEntrySet() {
        return table.entrySet();
    }

    /**
     * @return A new collection that contains the sum of each list
     */
    public Collection<V> getAllInOne() {
        // Initial capacity guesses four values per key; the list grows past that as needed.
        List<V> rep = new ArrayList<V>(table.size() * 4);
        Iterator<List<V>> lists = table.values().iterator();
        while (lists.hasNext()) {
            rep.addAll(lists.next());
        }
        return rep;
    }

    public synchronized Iterator<V> iterator(K key) {
        List<V> set = table.get(key);
        if (set == null) {
            return Empty.ITERATOR;
        }
        return set.iterator();
    }

    public Set<K> keySet() {
        return table.keySet();
    }

    public void addAll(K key, Collection<V> coll) {
        List<V> list = getList(key);
        if (list == null) {
            // createList copies coll; an empty coll still maps the key to an empty list.
            table.put(key, createList(coll));
        }
        else
        {
            list.addAll(coll);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(table);
    }
}
