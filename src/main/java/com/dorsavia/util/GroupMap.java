package com.dorsavia.util;

import java.util.HashMap;
import java.util.Set;

/**
 * GroupMap is used to affect Keys to groups, and
 * get objects in this group. This data-structure allows
 * group to be changed at any time, and works like a HashMap
 */
public class GroupMap<K, V> extends AbstractGroupMap<K,V> {
	/**
	 * Values are keyed by the key's group set, so every key in one group shares a single value.
	 */
	private HashMap<Set<K>, V> values = new HashMap<Set<K>, V>();
	
	@Override
	protected void putInGroup(Set<K> group, V v) {
		values.put(group, v);
	}
	
	@Override
	public Set<Set<K>> groupSet() {
		return values.keySet();
	}
	
	/**
	 * Returns null when no value is stored for the key's group.
	 */
	public V get(K key) {
		return values.get(grp(key));
	}

	public V getForGroup(Set<K> grp) {
		return values.get(grp);
	}
	
	@Override
	public int hashCode() {
		return values.hashCode()^ groups.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GroupMap)) return false;
		GroupMap<?,?> gm = (GroupMap) obj;
		return values.equals(gm.values) && groups.equals(gm.groups);
	}
	
	@Override
	public GroupMap<K,V> clone() {
		// Both maps are copied as new HashMaps that share the same group sets and values, so later
		// puts on the clone leave the original untouched.
		GroupMap<K,V> res;
		try {
			res  = (GroupMap<K, V>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		res.groups = (HashMap) groups.clone();
		res.values = (HashMap<Set<K>, V>) values.clone();
		return res;
	}

	public int size() {
		return values.size();
	}
	
	public String toString() {
		return values.toString();
	}
}
