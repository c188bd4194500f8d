/*
 * Base for maps whose keys are bundled into groups that share one value. put resolves a key to its
 * group Set, and the subclass stores the value for that whole group. groupSet reports the distinct
 * groups.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractGroupMap<K, V> implements Cloneable {

    protected HashMap<K, Set<K>> groups = new HashMap<>();

    private boolean autoGroup;

    /**
     * Every key is checked before any is added, so a conflict leaves groups unchanged. After that,
     * each listed key maps to the very same Set instance.
     */
    public void regroup(K... keys) {
        for (K key : keys) {
            if (groups.containsKey(key)) {
                throw new IllegalArgumentException("Key " + key + " already in a group: " + groups.get(key));
            }
        }
        Set<K> set = new HashSet<>(Arrays.asList(keys));
        for (K key : keys) {
            groups.put(key, set);
        }
    }

    public void put(K key, V val) {
        putInGroup(grp(key), val);
    }

    protected abstract void putInGroup(Set<K> group, V value);

    protected final Set<K> grp(K key) {
        Set<K> group = groups.get(key);
        if (group != null) {
            return group;
        } else {
            // With autoGroup on, an ungrouped key yields null, which put passes straight to
            // putInGroup. With it off, the key gets a permanent singleton group, so a later
            // regroup that includes it throws.
            if (autoGroup) {
                return null;
            }
            group = Collections.singleton(key);
            groups.put(key, group);
            return group;
        }
    }

    public void setAutoGroup(boolean autoGroup) {
        this.autoGroup = autoGroup;
    }

    public abstract Set<Set<K>> groupSet();
}
