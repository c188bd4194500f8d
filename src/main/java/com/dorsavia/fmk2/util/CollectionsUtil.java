package com.dorsavia.fmk2.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** utility methods on collections
 * */
public class CollectionsUtil {

  /**
   * Returns true if haystack contains all keys from {@code needles} with the same value.
   * */
  public static <K, V> boolean fullyContains(Map<K, V> haystack, Map<K, V> needles) {
    // An empty or null haystack contains only an empty or null needles map.
    if (haystack == null || haystack.isEmpty())
      return needles == null || needles.isEmpty();
    else if (needles == null)
      return true;
    else if (haystack.size() < needles.size())
      return false;
    else {
      for (Map.Entry<K, V> entry : needles.entrySet()) {
        V v = haystack.get(entry.getKey());
        if (v == null) {
          if (entry.getValue() != null)
            return false;
        }
        // A key missing from haystack matches only a null needle value.
        if (!Objects.equals(entry.getValue(), v))
          return false;
      }
      return true;
    }
  }

  /** This creates a map <i>(e.g. object -> refObject)</i> from an array e.g.
   * <code>object1-otherObject1-object2-otherObject2</code>. A null array results into an empty map.
   */
  @SafeVarargs
  public static <T> Map<T, T> createMapFromPairs(T... pairs) {
    if (pairs == null)
      return Collections.emptyMap();
    Map<T, T> map = new HashMap<T, T>();
    // pairs must have even length, as i is advanced twice per loop. For example, {a, x, b, y}
    // gives a->x and b->y, and a repeated key keeps its last value.
    for (int i = 0; i < pairs.length; i++) {
      map.put(pairs[i], pairs[++i]);
    }
    return map;
  }

}
