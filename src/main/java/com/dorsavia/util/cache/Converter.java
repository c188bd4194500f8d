/*
 * Turns a key into the value a cache stores for it.
 */
package com.dorsavia.util.cache;

public interface Converter<K,V> {
    V convert(K k);
}
