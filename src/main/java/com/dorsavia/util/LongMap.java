package com.dorsavia.util;

/**
 * The interface to an object that maps long primitive keys to objects. Modelled closely on
 * Java's Map (which it doesn't extend) but is based on primitive longs for keys.
 *
 *
 * @param <V> the object type to which the longs map.
 */
public interface LongMap <V> extends Iterable<V>, Cloneable {


   /**
    * Returns the number of keys in the map.
    *
    * @return the number of keys in the map.
    */
   public int size();


	/** Returns true if the map is empty (ie has no mappings) ; false otherwise.
	 *
	 * */
   public boolean isEmpty ();

   /** Returns the object associated with the specified key,
    *  or null if the key is not in the collection.
    * */
   public V get(long key);


   /** Returns true if the key is in the map; false otherwise.
    *
    * */
   public boolean containsKey(long key);


   /** Associates the specified object with the specified key in this map.
    * */
   public V put(long key, V obj);



   /** Deletes any object associated with the specified key.
    * */
   public V remove(long key);





    /** Removes all of the mappings from this map. The map will be empty after this call returns. */
    public void clear ();

    /** Returns true if this map maps one or more keys to the specified value.
    *   More formally, returns true if and only if this map contains at least one mapping to a value v such that (value==null ? v==null : value.equals(v)).
    * */
    public boolean containsValue (V value);



    /** return an array containing all of the long keys in this map */
    public long[] getKeyArray ();

    /** Returns a LongIterator for this LongMap's keys, allowing access
     *  to the long primitives. **/
    public LongIterator keys();


    /** Returns an Iterable over the entries contained within this LongMap - including the
     *  objects and the long keys. */
    public Iterable<Entry<V>> entries();


    /** UNSAFE, INTERNAL USE ONLY.
     *   An iterator returning longs instead of Longs. */
    public LongIterator unsafeKeys();

    /** Copies all entries from the given map into this map. */
    public void putAll (LongMap<? extends V> source);


    /** Copies the current object/long collection - values may still be shared.
     */
    public LongMap<V> copy ();


    /** Fills the given array with the values of this map, creating a new array if it is too short.
     */
    public V[] toArray (V[] arr);



/**
 * Entry of a LongMap. The key is exposed as a primitive long, and setValue writes through to the
 * map the entry came from. After the mapping is removed through an iterator, both getValue and
 * setValue are undefined.
 */
static interface Entry <V> {

	/**
	 * Returns the primitive key, so callers need no Long unboxing.
	 */
	long getKey ();

	/** Returns the value corresponding to this entry. If the mapping has been removed from the backing map (by the iterator's remove operation), the results of this call are undefined.  */
	public V getValue ();

    /**
     * Replaces the value corresponding to this entry with the specified value.
     * (Writes through to the map.) The behavior of this call is undefined if the mapping has already
     * been removed from the map (by the iterator's remove operation).
     */
    public V setValue (V obj);

	}


    }
