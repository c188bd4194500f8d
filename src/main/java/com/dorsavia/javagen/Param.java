package com.dorsavia.javagen;

/**
 * Method parameter, printed as "final type name" or "type name".
 */
public class Param {

   protected final String type;

   protected final String name;

   protected final boolean isFinal;

   public Param (String type, String name, boolean isFinal) {
      this.type = type;
      this.name = name;
      this.isFinal = isFinal;
   }

   @Override
   public String toString () {
      return (isFinal ? "final " : "") + type + " " + name;
   }
}
