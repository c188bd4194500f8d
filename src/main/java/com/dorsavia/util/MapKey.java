package com.dorsavia.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for maps keys which are composed of several values.
 *
 * @param <K> the key element type
 */
public final class MapKey<K> implements Iterable<K> {
    /** The keys that are in this mapkey */
    private final  K[] keys;
    /** The pre-computed hash code */
    private final  int hash;
    
    /**
     * Creates a new mapkey, using the strings as key elements, loading the key elements
     * from the given map.
     * @param keysNames the names of the key elements to use
     * @param values the map that contains the values
     * @param type the class descriptor of the element type
     */
    @SuppressWarnings("unchecked")
    public MapKey(String[] keysNames, Map<String, K> values, Class<K> type) {
        // One element per name, in the order of keysNames. A name absent from values gives
        // whatever values.get returns, which is null for standard maps.
        keys = (K[]) Array.newInstance(type, keysNames.length);
        for(int i = 0; i < keysNames.length; ++i) {
            keys[i] = values.get(keysNames[i]);
        }

        // The hash is computed once, so the keys array must not change afterwards.
        hash = Arrays.hashCode(keys);
    }
    
    /**
     * Creates a new mapkey with the given objects as key elements,
     * for example <code>new MapKey&lt;String&gt;("key one", "key two", "some other key element")</code>.
     * @param keys the key elements
     */
    public MapKey(K... keys) {
        // The caller's array is stored, not copied. Changing it later would make the stored hash
        // disagree with equals.
        this.keys = keys;
        hash = Arrays.hashCode(keys);
    }
    
    /**
     * Returns if the given map key is included in this key.
     * @param key the key
     * @return <code>true</code> if the given key is included
     */
    public boolean includes(MapKey<K> key) {
        if(key.keys.length != keys.length) {
            return false;
        }
        
        for(int i = 0; i < keys.length; ++i) {
            final K here = keys[i];
            // A null element here matches anything at that position, so ("a", null) includes both
            // ("a", "b") and ("a", null). The relation is not symmetric.
            if(here != null && !here.equals(key.keys[i])) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns all values found in the given map whose map key is included in this map key.
     * The resulting list can contain more than one element (for example if this map key
     * references only one of two key elements).
     * @param <M> the map value element type
     * @param map the map to retrieve the values from
     * @return a list of value elements with a map key included in this mapkey
     */
    public <M> List<M> select(Map<MapKey<K>, M> map) {
        final List<M> r = new ArrayList<M>();
        
        for(final Map.Entry<MapKey<K>, M> e : map.entrySet()) {
            if(includes(e.getKey())) {
                r.add(e.getValue());
            }
        }
        
        return r;
    }
    
    /**
     * Returns all map keys in the given collection which this key covers.
     * @param c the keys to check
     * @return all keys in the given collection which this key covers
     */
    public List<MapKey<K>> select(Collection<MapKey<K>> c) {
        final List<MapKey<K>> r = new ArrayList<MapKey<K>>();
        for(MapKey<K> m : c) {
            if(includes(m)) {
                r.add(m);
            }
        }
        
        return r;
    }
    
    /**
     * Equivalent to <code>new MapKey&lt;K&gt;(key).select(map)</code>.
     * @see #MapKey(Object...)
     * @see #select(Map)
     */
    public static <K, M> List<M> select(Map<MapKey<K>, M> map, K... key) {
        return new MapKey<K>(key).select(map);
    }
    
    /**
     * Equivalent to <code>new MapKey&lt;K&gt;(key).select(s)</code>.
     * @see #MapKey(Object...)
     * @see #select(Collection)
     */
    public static <K> List<MapKey<K>> select(Collection<MapKey<K>> s, K... key) {
        return new MapKey<K>(key).select(s);
    }
    
    /**
     * Returns the element at the given position.
     * @param index the position
     * @return the key at the given position
     */
    public K item(int index) {
        return keys[index];
    }
    
    /**
     * Returns an iterator for all values in this key.
     */
    public Iterator<K> iterator() {
        // The iterator is backed by the keys array, and its remove is not supported because
        // Arrays.asList lists are fixed-size.
        return Arrays.asList(keys).iterator();
    }
    
    @Override
    public int hashCode() {
        return hash;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj instanceof MapKey) {
            // Compares element by element, with two null elements counting as equal.
            return Arrays.equals(keys, ((MapKey<?>) obj).keys);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return "Key:" + Arrays.toString(keys);
    }
}
