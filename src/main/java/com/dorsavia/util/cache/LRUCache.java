package com.dorsavia.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map keeping at most max entries, dropping the least recently used one. Not synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int max;

    public LRUCache(int max) {
        super(Math.min(max, 1024), 0.75f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }
}
