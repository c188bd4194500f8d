package com.dorsavia.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * A generic key with any number of string fields.
 */
@Deprecated
public final class Key implements Iterable<String> {
    private final String[] keys;
    private final int hash;

    /**
     * Names missing from the map leave a null slot, which counts as zero in the hash.
     */
    public Key(String[] keysNames, Map<String, String> values) {
        keys = new String[keysNames.length];
        int tmpHash = 1;
        for (int i = 0 ; i < keysNames.length ; ++i) {
            String value = values.get(keysNames[i]);
            keys[i] = value;
            tmpHash = 31 * tmpHash + (value != null ? value.hashCode() : 0);
        }

        hash = tmpHash;
    }

    /**
     * The array is kept as given, not copied. Changing it afterwards leaves the cached hash stale.
     */
    public Key(String ... keys) {
        this.keys = keys;
        this.hash = hashCode(keys);
    }

    private static int hashCode(String [] keys) {
        if (keys == null) {
            throw new IllegalStateException("Cannot create Key for null values array.");
        }

        int result = 1;
        for (String key : keys) {
            result = 31 * result + (key != null ? key.hashCode() : 0);
        }
        return result;
    }

    /**
     * <tt>true</tt> if this key is in <tt>key</tt>, that is if this key has null values
     * where <tt>key</tt> is not null, or equals <tt>key</tt> values, or has less values
     * than <tt>key</tt>.
     */
    public boolean includes(Key key) {
        // Null slots here act as wildcards. The given key needs at least as many slots as this
        // one, otherwise indexing it fails.
        for (int i = 0 ; i < keys.length ; ++i) {
            String here = keys[i];
            if (here != null && !here.equals(key.keys[i])) {
                return false;
            }
        }
        return true;
    }

    public String item(int index) {
        return keys[index];
    }

    @Override
    public Iterator<String> iterator() {
        // Backed by the key array. The iterator does not support remove.
        return Arrays.asList(keys).iterator();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj instanceof Key) {
            return Arrays.equals(keys, ((Key) obj).keys);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Key:" + Arrays.toString(keys);
    }
}
