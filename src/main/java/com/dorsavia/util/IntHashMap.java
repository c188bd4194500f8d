/*
 * HashMap keyed by Integer, with int-taking overloads that box the key and delegate to the HashMap
 * methods; getKeyArray unboxes the current key set into a new int array in the set's iteration
 * order.
 */
package com.dorsavia.util;

import java.util.HashMap;

public class IntHashMap<V> extends HashMap<Integer, V> {

  public IntHashMap() {
    super();
  }

  public IntHashMap(int capacity) {
    super(capacity);
  }

  public Object put(int key, V newValue) {
    return super.put(key, newValue);
  }

  public Object get(int key) {
    return super.get(key);
  }

  public Object remove(int key) {
    return super.remove(Integer.valueOf(key));
  }

  public boolean containsKey(int key) {
    return super.containsKey(key);
  }

  public int[] getKeyArray() {
    Integer[] arr = keySet().toArray(new Integer[0]);
    int[] res = new int[arr.length];
    for (int i = 0; i < res.length; i++) {
      // Each boxed key is unboxed into the primitive result array.
      res[i] = arr[i]; // auto-unboxing
    }
    return res;
  }

}
