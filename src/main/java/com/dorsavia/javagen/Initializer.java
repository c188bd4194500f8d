/*
 * A block written as an instance or static initializer; for static, the indent and keyword come
 * first so Block's unindented brace lands on the same line.
 */
package com.dorsavia.javagen;

public class Initializer extends Block {

   private boolean isStatic;
   
   public Initializer (String value) {
      super(value);
   }
   
   public Initializer (String ...value) {
      super(value);
   }

   @Override
   public void generate (JavaBuilder jb) {
      if (isStatic) {
         jb.indent().append("static ");
      }
      super.generate(jb);
   }
   
   public void setIsStatic (boolean isStatic) {
      this.isStatic = isStatic;
   }
}
