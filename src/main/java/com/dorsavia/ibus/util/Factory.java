/*
 * Ties the generic base factory to this package without adding any behaviour. Subclasses pass
 * their main property info to the base.
 */
package com.dorsavia.ibus.util;

import com.dorsavia.util.PropertyInfo;

/**
 * Generic factory implementation.
 */
@SuppressWarnings("JavadocReference")
public abstract class Factory<T> extends com.dorsavia.util.Factory<T>
   {
   //-----------------------------
   // Constructor
   //-----------------------------

   /** Constructor */
   protected Factory(PropertyInfo mainPI)
      {
      super(mainPI);
      }

   }
