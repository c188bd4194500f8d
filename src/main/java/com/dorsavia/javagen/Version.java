/*
 * Gives the base Version the name JavaGen and numbers; doChecks calls check for com.dorsavia.
 */
package com.dorsavia.javagen;

public class Version extends com.dorsavia.util.version.Version {

   public Version() {
      super("JavaGen", 16, 99, 0);
   }
   
   @Override
   protected void doChecks() {
      check("com.dorsavia", 1, 27, 4);
   }
}
