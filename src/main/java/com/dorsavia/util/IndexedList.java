package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each value twice: in insertion order in list and by key in map. Every mutator updates
 * both, so they stay in step.
 */
public abstract class IndexedList<IT, V> {
  private final static Log log = Logging.get(IndexedList.class);

  private final ArrayList<V> list;
  private final HashMap<IT, V> map;

  public IndexedList(int capacity) {
    list = new ArrayList<>(capacity);
    map = new HashMap<>(capacity);
  }

  /** Get an indexing object for the object
   *
   * @param object The object that should be indexed
   * @return The index
   */
  protected abstract IT getIndex(V object);

  /** Add an object. Throw an exception if an object with the
   *  same index already exists
   *
   * @param object The object to add
   */
  public void add(V object) {
    IT key = getIndex(object);
    // Duplicate keys are rejected; put() is the replacing variant.
    if (map.containsKey(key)) {
      throw new IllegalArgumentException("Already has an object with key " + key);
    }
    list.add(object);
    map.put(key, object);
  }

  /** Remove an entry by an index
   *
   * @param key The index
   * @return The removed value, or null, if not found
   */
  public V removeKey(IT key) {
    V value = map.remove(key);
    // Uses equals(), so the first equal value goes. For an unknown key this removes null, which
    // changes nothing unless the list holds null.
    list.remove(value);
    return value;
  }


  /** Remove an entry by it's value
   *
   * @param value The value to remove
   */
  public void removeValue(V value) {
    removeKey(getIndex(value));
  }

  /** Get the value by its index
   *
   * @param key The value index
   * @return The value at this index, or null if not found
   */
  public V get(IT key) {
    return map.get(key);
  }

  /** Put a value to this list. If a value with the same index
   *  already exists, the old value is returned; new value replaces it.
   *  Otherwise, null is returned.
   *
   * @param value The value to set
   * @return The old value that is replaced with new one, or null
   */
  public V put(V value) {
    IT key = getIndex(value);
    boolean has = map.containsKey(key);
    V old = null;
    if (has) {
      // The replaced value leaves its position and the new one is appended, so replacing changes
      // list order.
      old = removeKey(key);
    }
    list.add(value);
    map.put(key, value);
    return old;
  }

  /** Get the sequential list of values
   *
   * @return The list of current values
   */
  public List<V> getList() {
    // Live internal list; changing it directly bypasses the map.
    return list;
  }

  public Map<IT, V> getMap() {
    // Live internal map; changing it directly bypasses the list.
    return map;
  }


}
