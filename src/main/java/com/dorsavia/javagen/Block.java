/*
 * Renders a brace-delimited block of child items one indent level deeper; the opening brace is
 * appended without indentation so it can follow a header such as static on the same line.
 */
package com.dorsavia.javagen;

public class Block extends Item {

   public Block() {
      super("$block");
   }
   
   public Block(String ...lines) {
      this();
      for (String s : lines) {
         addItem(new Code(s));
      }
   }
   
   public Block(Item ...items) {
      super("$block");
      for (Item i : items) {
         addItem(i);
      }
   }
   
   @Override
   public void generate(JavaBuilder jb) {
      jb.append("{").nl();
      jb.down();
      for (Item i : items) {
         i.generate(jb);
      }
      jb.up();
      jb.nl("}");
   }
   
   public void addLine(String s) {
      addItem(new Code(s));
   }
}
