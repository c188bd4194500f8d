/*
 * Base of every generated element: a name, child items, javadoc, annotations, a modifier list and
 * an indent prefix for code lines added through it. Subclasses render themselves into a
 * JavaBuilder; generate() does so into a fresh builder and returns the text. Modifiers start
 * unset, which prints as public, and become a real list on the first modifiers or removeModifiers
 * call.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.Python;
import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class Item {

   protected boolean isSynchronized;
   
   protected String javadoc;
   
   protected String name;
   
   protected List<Item> items = new ArrayList<> ();
   
   private List<String> modifiers;
   
   protected final List<String> annotations = new ArrayList<> ();

   /**
    * A text prefix applied when lines are added, not when rendered, and added on top of the
    * builder's own indentation; here up() widens it and down() narrows it, the reverse of
    * JavaBuilder.
    */
   private String indent = "";
   
   public Item (String name) {
      this.name = name;
   }

   public Item up() {
      indent += "  ";
      return this;
   }
   
   public Item down() {
      // Narrows by two spaces and stops at empty, e.g. four spaces become two.
      if (indent.length() <= 2) {
         indent = "";
      }
      else {
         indent = indent.substring(2);
      }
      return this;
   }
   
   public Item fmtLine (String fmt, Object ...args) {
      return addItem (new Code(indent + String.format(fmt, args)));
   }
   
   public Item code (String ...lines) {
      return addCode(lines);
   }
   
   public Item addCode (String ...lines) {
      for (String line : lines) {
         addItem (new Code(indent + line));
      }
      return this;
   }
   
   public Item setJavadoc (String javadoc) {
      this.javadoc = javadoc;
      return this;
   }
   
   public Item addJavadoc (String javadoc) {
      if (javadoc != null) {
         this.javadoc = Python.or (this.javadoc, "").concat(javadoc);
      }
      return this;
   }
   
   public Item addJavadocFmt (String format, Object ...args) {
      return addJavadoc(String.format(format, args));
   }
   
   public Item javadoc (String ...lines) {
      for (String line : lines) {
         // Each line ends with a newline so JavaBuilder.javadoc can split them apart again;
         // javadoc("A", "B") stores "A\nB\n", which renders as two lines.
         addJavadoc (line + "\n");
      }
      return this;
   }
   
   public Item setPrivate() {
      // On a fresh item removeModifiers installs an empty list, so modifiers then adds only
      // private and does not seed public.
      removeModifiers ("public", "protected");
      return modifiers ("private");
   }
   
   public Item setFinal() {
      return modifiers ("final");
   }
   
   public Item addItem (Item item) {
      items.add(item);
      return this;
   }
   
   public void setName (String name) {
      this.name = name;
   }
   
   public String getName () {
      return name;
   }
   
   public List<Item> getItems() {
      return items;
   }
   
   public boolean isSynchronized() {
      return isSynchronized;
   }
   
   public abstract void generate (JavaBuilder jb);
   
   public String generate() {
      JavaBuilder jb = new JavaBuilder();
      generate(jb);
      return jb.getString();
   }
   
   public String getJavadoc() {
      return javadoc;
   }
   
   public Item modifiers (String ...mods) {
      if (modifiers == null) {
         // The first call seeds public, so modifiers("static") on a fresh item gives "public
         // static".
         modifiers = new ArrayList<> ();
         modifiers.add("public");
      }
      for (String mod : mods) {
         if (!modifiers.contains(mod)) {
            // Adding private or protected drops public; duplicates are skipped, and the insertion
            // order is the printed order.
            if (mod.equals("private") || mod.equals("protected")) {
               modifiers.remove("public");
            }
            modifiers.add(mod);
         }
      }
      return this;
   }
   
   protected String getModifiersStr() {
      // A null list, never touched, prints public; an emptied list prints nothing.
      return (modifiers == null) ? "public" : StringUtils.join(" ", modifiers);
   }

   public void removeModifiers (String ...mods) {
      if (modifiers != null) {
         for (String mod : mods) {
            modifiers.remove(mod);
         }
      }
      else {
         modifiers = new Vector<> ();
      }
   }

   public void addAnnotation(String annotation) {
      annotations.add(annotation);
   }
}
