package com.dorsavia.util;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * A subclass for hash maps with additional error detection functionality.
 */
public class StrictHashMap<K,V> extends HashMap<K,V>
{
	private String keyType = "key";

	public StrictHashMap()
	{
	}

	public StrictHashMap(String keyType)
	{
		this.keyType = keyType;
	}

	/**
	 * Get the value for the key.
	 *
	 * @param key the key to look up
	 * @param strict
	 *            if true, throw an exception if the entry is missing
	 * @return the value, or <code>null</code> if not defined
	 * @throws NoSuchElementException if strict is <code>true</code> and the key was not found
	 */
	public V get(Object key, boolean strict)
	{
		// A null key returns null even when strict is true.
		if (key == null) return null;

		V res = super.get(key);
		// put rejects null values, so a null result here means the key is absent.
		if (res == null && strict) {
			throw new NoSuchElementException(keyType + " '" + key + "' not found");
		}
		return res;
	}

	/**
	 * Get the value for the key or throw an exception.
	 *
	 * @see java.util.HashMap#get(java.lang.Object)
	 */
	@Override
	public V get(Object key)
	{
		if (key == null)
			throw new NullPointerException("Null " + keyType);

		V res = super.get(key);
		if (res == null) {
			throw new NoSuchElementException(keyType + " '" + key + "' not found");
		}
		return res;
	}

	/**
	 * Define a new entry; neither key nor value may be null.
	 *
	 * @throws IllegalArgumentException
	 *             if the key is already defined
	 * @see java.util.HashMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(K key, V value)
	{
		if (key == null)
			throw new NullPointerException("Null " + keyType);
		if (value == null)
			throw new NullPointerException("Null value for " + keyType
					+ " '" + key + "'");
		// Existing keys are never replaced, so super.put always returns null.
		if (containsKey(key))
			throw new IllegalArgumentException(keyType + " '" + key
					+ "' already defined.");
		return super.put(key, value);
	}

}
