package com.dorsavia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * GroupSetMap is used to affect Keys to groups, and
 * get the set of objects in this group.
 */
public class GroupSetMap<K,V> extends AbstractGroupMap<K,V> {
	
    private SetMap<Set<K>,V> values = new SetMap<Set<K>,V>();
    
    /**
     * adds values to the group of the given key
     * @param key
     * @param values
     */
    public void put(K key, V ... values) {
    	Set<K> g = grp(key);
    	for (V v : values) {
    		putInGroup(g, v);
    	}
    }
    
	@Override
	protected void putInGroup(Set<K> group, V v) {
		values.put(group, v);
	}

    public List<V> getSorted(final K key) {
		// Sorts using the universal comparator from Compare.
		final Comparator<V> comp = Compare.<V>getUniversalComparator();    	
		return getSorted(key, comp);
    }
    
	/**
	 * Returns a new sorted list, so sorting leaves the stored set untouched. Returns null when the
	 * group has no set.
	 */
	public List<V> getSorted(final K key,final Comparator<V> comp) {
        final Set<V> set = values.getSet(grp(key));
        if (set==null) return null;
        final List<V> list = new ArrayList<V>(set);
        Collections.sort(list,comp);
        return list;
    }


    
    public Set<V> getSet(K key){
    	return values.getSet(grp(key));
    }

	@Override
	public Set<Set<K>> groupSet() {
		return values.keySet();
	}

	@Override
	public int hashCode() {
		// hashCode and equals both combine the group and value maps, so they stay consistent with
		// each other.
		return values.hashCode()^ groups.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GroupSetMap)) return false;
		GroupSetMap<?,?> gm = (GroupSetMap) obj;
		return values.equals(gm.values) && groups.equals(gm.groups);
	}
	
	public String toString() {
		return values.toString();
	}
}
