package com.dorsavia.psrv.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

  private Maps() {
  }

  /** mapify(k1, v1, k2, v2, ...): keys as strings, in the given order. */
  public static Map<String, Object> mapify(Object... keyValues) {
    if (keyValues.length % 2 != 0)
      throw new IllegalArgumentException("Odd number of arguments: " + keyValues.length);
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i += 2)
      map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
    return map;
  }
}
