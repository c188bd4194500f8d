/*
 * Interns keys into converted values held in a backing map, so equal keys share one stored value.
 * Each intern call counts the lookup and any hit. On a miss it clears the whole map once the map
 * has grown past maxCapacity, then converts the key and stores the result. The one-argument intern
 * needs setConverter called first, and the hit and total counters feed getReuseScore and logStats.
 */
package com.dorsavia.util.cache;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.HashMap;
import java.util.Map;

/**
 * A generic cache for immutable objects.
 */
public class BasicCache<K, V> implements ImmutableObjectCache<K, V> {
    private static final Log log = Logging.get(BasicCache.class);
    private final Map<K, V> map;
    /**
     * Defaults to Integer.MAX_VALUE, and no map size can be greater than that, so a cache whose
     * capacity is never set is never compacted by intern.
     */
    private int maxCapacity = Integer.MAX_VALUE;
    /**
     * hit and total count lookups of non-null keys since construction; clear empties the map but
     * leaves both counters as they are.
     */
    private int hit;
    private int total;
    private Converter<K, V> converter;
    private String name;

    /**
     * Creates a cache based on a HashMap.
     */
    public BasicCache() {
        this(new HashMap<K, V>());
    }

    public BasicCache(final Map<K, V> map) {
        this.map = map;
    }

    public synchronized void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    public synchronized V intern(final K instance) {
        if (converter == null) {
            throw new IllegalStateException("Converter not set.");
        }
        return intern(instance, converter);
    }

    /**
     * Null keys return null without touching the counters. The size check runs only on a miss and
     * uses strictly greater, so with maxCapacity 2 the map can reach 3 entries, and the next miss
     * clears it before storing one new entry.
     */
    public synchronized V intern(final K instance, Converter<K,V> converter) {
        if (instance == null) {
            return null;
        }
        total++;
        final V cached = map.get(instance);
        if (cached != null) {
            hit++;
            return cached;
        }
        if (map.size() > maxCapacity) {
            compact();
        }
        // The converter runs while the cache monitor is held; a null result is stored, but it
        // reads as a miss on every later lookup and is converted again.
        final V value = converter.convert(instance);
        map.put(instance, value);
        return value;
    }

    /**
     * Compacts this cache.
     */
    protected void compact() {
        if (log.isDebugEnabled()) {
            log.debug("clearing %s cache", name);
        }
        map.clear();
    }

    public int getReuseScore() {
        // Truncated integer percentage of lookups that were hits: 7 hits in 9 lookups gives 77.
        // Before any lookup 0.0/0 is NaN, which the int cast turns into 0.
        return (int)(1.0 * hit / total * 100.0);
    }

    /**
     * Sets the same field as setMaxCapacity.
     */
    public void setCapacity(final int capacity) {
        this.maxCapacity = capacity;
    }

    /**
     * Sets the maximum capacity (in terms of elements) of the cache.
     *
     * @param maxCapacity the maximum capacity.
     */
    public void setMaxCapacity(final int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public void setConverter(Converter<K, V> converter) {
        this.converter = converter;
    }

    public void logStats(Log log, final int level) {
        log.log(level, String.format("%s cache: size = %d, reuse ratio = %d%%", getTypeName(), size(),
                getReuseScore()));
    }

    private String getTypeName() {
        return name != null ? name : "instance";
    }

    public void setTypeName(String name) {
        this.name = name;
    }
}
