/*
 * Describes properties, either all at once as an array or one looked up by name.
 */
package com.dorsavia.util;

public interface HasPropertyInfo {
  public PropertyInfo[] getPropertyInfo();
  public PropertyInfo getPropertyInfo(String name);
}
