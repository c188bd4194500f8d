package com.dorsavia.javagen;

public class Constructor extends Method {

   public Constructor (String name) {
      super (name);
      
      // Don't write the return type at all
      returnType = null;
   }
   
   /**
    * Takes the unit's name, since a constructor must be named after its class.
    */
   public Constructor (CompilationUnit c, Code ...lines) {
      this(c.getName());
      for (Code code : lines) {
         addItem(code);
      }
   }
}
