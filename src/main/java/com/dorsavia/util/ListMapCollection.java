/*
 * Extends ListMap into a Collection of all its values, where each value's key is derived by the
 * key mapper. Collection methods map an object to its key and act only on that key's list, while
 * size, isEmpty and the array methods walk every list. contains, remove and retainAll treat
 * objects whose mapping throws, including objects of an unexpected type, as absent. Removals drop
 * a key once its list is empty.
 */
package com.dorsavia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * A ListMap that is also a Collection of its values. Needs a key mapper that returns the key of each object.
 */
public class ListMapCollection<K, V> extends ListMap<K, V> implements Collection<V> {

    /**
     * Must return the same key for an object for as long as it is stored; otherwise contains and
     * remove look in the wrong list.
     */
    private final Function<V, K> keyMapper;

    public ListMapCollection(Function<V, K> keyMapper) {
        this.keyMapper = keyMapper;
    }

    public static class LinkedListMapCollection<K, V> extends ListMapCollection<K, V> {

        public LinkedListMapCollection(Function<V, K> keyMapper) {
            super(keyMapper);
        }

        @Override
        protected List<V> createList(final Collection<V> values) {
            if (values == null) {
                return new LinkedList<V>();
            }
            return new LinkedList<V>(values);
        }
    }

    /**
     * @throws IllegalArgumentException when trying to insert an object with a different key than defined by the key mapper.
     */
    @Override
    public void add(K key, V object) {
        K expectedKey = keyMapper.apply(object);
        // Objects.equals lets a null key match a mapper that returns null.
        if (!Objects.equals(key, expectedKey)) {
            throw new IllegalArgumentException("Provided key for inserting object (" + key + ") does not match the key provided by the key mapper (" + expectedKey + ")");
        }
        super.add(key, object);
    }

    @Override
    public int size() {
        // Sums every list, so each call costs one step per key.
        int size = 0;
        for (List<V> list : getLists()) {
            size += list.size();
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        // Checks each list in case a key is mapped to an empty list.
        for (List<V> list : getLists()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean contains(Object o) {
        List<V> list;
        try {
            // The cast is unchecked: a wrong type typically fails inside the mapper, and that or
            // any other mapper exception gives false.
            list = getList(keyMapper.apply((V) o));
            if (list == null) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
        return list.contains(o);
    }

    @Override
    public Iterator<V> iterator() {
        return new CombinedIterator<>(getLists());
    }

    @Override
    public Object[] toArray() {
        return getAllInOne().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return getAllInOne().toArray(a);
    }

    @Override
    public boolean add(V v) {
        // The key comes from the mapper, so no key check is needed here.
        return add0(keyMapper.apply(v), v);
    }

    @Override
    public boolean remove(Object o) {
        List<V> list;
        K key;
        try {
            key = keyMapper.apply((V) o);
            list = getList(key);
            if (list == null) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
        boolean removed = list.remove(o);
        if (list.isEmpty()) {
            table.remove(key);
        }
        return removed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object v : c) {
            if (!contains(v)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends V> c) {
        boolean changed = false;
        for (V v : c) {
            // add0 returns true for both list types, so any non-empty c reports a change.
            if (add(v)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object v : c) {
            if (remove(v)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean changed = false;
        // Groups c by mapped key so each stored list is compared only with the retained values for
        // its own key; values whose mapping throws are skipped.
        LinkedListMap<K, V> retainMap = new LinkedListMap<>();
        for (Object v : c) {
            try {
                retainMap.add(keyMapper.apply((V) v), (V) v);
            } catch (Exception ignored) {
            }
        }
        // First pass: drop every key with no retained value. Example: with table {k1: [a, b], k2:
        // [c]} and c = [a], this pass removes k2, then the second pass trims k1 to [a].
        Iterator<K> i = table.keySet().iterator();
        while (i.hasNext()) {
            K key = i.next();
            if (!retainMap.containsKey(key)) {
                i.remove();
                changed = true;
            }
        }
        for (Map.Entry<K, List<V>> retainEntry : retainMap.getListsEntrySet()) {
            List<V> list = getList(retainEntry.getKey());
            // list is null when c holds a key the map lacks; a list emptied by retainAll loses its
            // key.
            if (list != null && list.retainAll(retainEntry.getValue())) {
                changed = true;
                if (list.isEmpty()) {
                    table.remove(retainEntry.getKey());
                }
            }
        }
        return changed;
    }

}
