/*
 * Adapts a HasPropertyInfo source to the package-private HasPropertyInfoIfc view by reducing its
 * PropertyInfo records to plain names and default values. Both methods read through the single
 * delegate chosen in the constructor.
 */
package com.dorsavia.util;

class HPIAdapter implements HasPropertyInfoIfc {

  private final HasPropertyInfo hasPtyInfo;

  public HPIAdapter(HasPropertyInfo hasPtyInfo) {
    // The delegate kept is whatever Python.or returns for the given source and a PIWrapper built
    // from this adapter's class.
    this.hasPtyInfo = Python.or(hasPtyInfo, new PIWrapper(getClass()));
  }


  @Override
  public String[] getPropertyNames() {
    PropertyInfo[] arr = hasPtyInfo.getPropertyInfo();
    String[] res = new String[arr.length];
    for (int i = 0; i < res.length; i++) {
      // Names come out in the same order as the delegate's PropertyInfo array.
      res[i] = arr[i].getName();
    }
    return res;
  }

  @Override
  public String getDefaultValue(String pty) {
    PropertyInfo info = hasPtyInfo.getPropertyInfo(pty);
    // An unknown property name gives null instead of an exception.
    return info == null ? null : info.getDefaultValue();
  }


}
