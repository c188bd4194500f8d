/*
 * Copies a map into a new HashMap, passing each value through the given function while the keys
 * are shared as they are.
 */
package com.dorsavia.fmk2.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CloneUtil {

  public static <K, V> Map<K, V> clone(Map<K, V> map, Function<V, V> clone) {
    Map<K, V> r = new HashMap<K, V>(map.size());
    map.forEach((k, v) -> {
      r.put(k, clone.apply(v));
    });
    return r;
  }

}
