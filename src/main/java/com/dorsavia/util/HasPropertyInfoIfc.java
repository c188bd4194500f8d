/*
 * String-only view of property metadata: the property names and each one's default value.
 */
package com.dorsavia.util;

interface HasPropertyInfoIfc {
  public String []getPropertyNames();
  public String getDefaultValue(String pty);
}
