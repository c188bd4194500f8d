/*
 * Renders one field declaration from javadoc, annotations, modifiers, type, name and an optional
 * initializer; it takes no child items.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.StringUtils;

public class Field extends Item {

   private String type;
   private String value;

   public Field (String type, String name) {
      super(name);
      this.type = type;
   }
   
   public Field (Class<?> type, String name) {
      // getName gives the binary name, so a nested type prints with '$', e.g. java.util.Map$Entry.
      this(type.getName(), name);
   }
   
   public Field (Class<?> type, String name, String value) {
      this(type.getName(), name, value);
   }
   
   public Field (String type, String name, String value) {
      super(name);
      this.type = type;
      this.value = value;
   }
   
   public void setType (String type) {
      this.type = type;
   }
   
   public void setValue (String value) {
      this.value = value;
   }
   
   public String getValue() {
      return value;
   }
   
   @Override
   public Item addItem (Item item) {
      // Fields have no body, so generate never reads items.
      throw new IllegalStateException ("Cannot add an item to a constant.");
   }
   
   @Override
   public Field modifiers (String ...mods) {
      return (Field)super.modifiers(mods); 
   }

   @Override
   public void generate (JavaBuilder jb) {
      if (javadoc != null) {
         jb.javadoc(javadoc);
      }
      jb.annotate(annotations);
      jb.indent();
      // trim drops the leading space left when every modifier was removed, e.g. " int x" becomes
      // "int x".
      jb.append(StringUtils.join(" ", new String[] {getModifiersStr(), type, name}).trim());
      if (value != null) {
         // The value is printed verbatim, so it must already be a Java expression, e.g. "\"abc\""
         // for a string.
         jb.append(" = ").append(value);
      }
      jb.append(";").nl(); 
   }
}
