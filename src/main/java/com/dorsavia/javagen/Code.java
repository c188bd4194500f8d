/*
 * One line of source text: generate writes any javadoc, then the line at the builder's current
 * indent, or only a newline when the text is blank. The format constructor runs String.format
 * once.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.Check;

public class Code extends Item {

   private String value;

   public Code (String format, Object ...params) {
      this(String.format(format, params));
   }

   public Code (String value) {
      super("$code");
      this.value = Check.notNull(value);
   }

   @Override
   public void generate (JavaBuilder jb) {
      if (javadoc != null) {
         jb.javadoc(javadoc);
      }
      if (value.trim().isEmpty()) {
         jb.nl();
      }
      else {
         jb.nl(value);
      }
   }

   public void setValue (String value) {
      this.value = value;
   }
}
