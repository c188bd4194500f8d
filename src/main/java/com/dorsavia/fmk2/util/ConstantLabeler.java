/*
 * Maps the values of a class's public static final constants of one type to their field names. The
 * map is built once by reflection in the constructor, so numeric codes can later be shown by name.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntHashMap3;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConstantLabeler {

  private static final Log log = Logging.get(ConstantLabeler.class);
  
  private final IntHashMap3<String> mapping = new IntHashMap3<String>();

public ConstantLabeler(Class<?> cls) {
    this(cls, int.class);
  }
  public ConstantLabeler(Class<?> cls, Class<?> type) {
    for (Field f : cls.getFields()) {
      int mod = f.getModifiers();
      if (Modifier.isFinal(mod) && Modifier.isStatic(mod) && f.getType() == type) {
        try {
          // The cast to Integer only succeeds when type is int or Integer; with any other type
          // this line throws ClassCastException.
          mapping.put((Integer)f.get(null), f.getName());
        }
        catch (IllegalAccessException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Unknown values still show the number, e.g. 5 with no constant equal to 5 gives "??? (5)".
   */
  public String getDetailedLabel(int value) {
    String name = mapping.get(value);
    if (name == null)
      name = "???";
    return name + " (" + value + ")";
  }

  public String getLabel(int value) {
    String name = mapping.get(value);
    if (name == null)
      name = "???";
    return name;
  }
}
