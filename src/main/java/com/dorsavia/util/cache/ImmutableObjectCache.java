/*
 * Declares interning a key into a shared cached value, with a preset or per-call converter, plus
 * capacity, clearing, size and reuse statistics.
 */
package com.dorsavia.util.cache;

import com.dorsavia.logging.Log;

public interface ImmutableObjectCache<K,V> {
    V intern(K instance);
    V intern(K instance, Converter<K,V> converter);

    void setConverter(Converter<K,V> converter);
    void setCapacity(final int capacity);
    void clear();
    int size();
    int getReuseScore();
    void logStats(Log log, final int level);
}
