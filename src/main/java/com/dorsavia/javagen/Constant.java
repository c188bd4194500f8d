/*
 * A field declared public static final, since Item.modifiers seeds public before adding static and
 * final.
 */
package com.dorsavia.javagen;

public class Constant extends Field {

   public Constant (String type, String name) {
      super (type, name);
      modifiers ("static", "final");
   }
   
   public Constant (String type, String name, String value) {
      super (type, name, value);
      modifiers ("static", "final");
   }
}
