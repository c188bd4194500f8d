/*
 * Returns an enum class's constants, or their names, in declaration order.
 */
package com.dorsavia.util;

public class EnumUtils
{

  public static <E extends Enum<E>> E[] getEnumItems(final Class<E> enumClass)
  {
    return enumClass.getEnumConstants();
  }

  public static <E extends Enum<E>> String[] getEnumItemNames(final Class<E> enumClass)
  {
    final E[] items = enumClass.getEnumConstants();
    final String[] names = new String[items.length];
    int i = 0;
    for(final E item : items)
    {
      // name() gives the declared identifier, unaffected by any toString override.
      names[i++] = item.name();
    }
    return names;
  }


}
