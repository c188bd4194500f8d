/*
 * Renders an interface declaration: package line, formatter-off marker, sorted imports, javadoc,
 * annotations, header, then member items one level deeper and the closing brace. addItem strips
 * modifiers that interface members do not need at the moment each item is added, so modifiers set
 * afterwards are still printed.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class Interface extends CompilationUnit {

   /**
    * May hold the parent list with or without the "extends " keyword; extend() normalises it, e.g.
    * "A, B" becomes "extends A, B".
    */
   private String extend = "";
   
   public Interface (String name) {
      super(name);
   }
   
   @Override
   public Interface pack (String pack) {
      return (Interface)super.pack(pack);
   }
   
   public Interface setExtends (String extend) {
      this.extend = extend;
      return this;
   }

   @Override
   public void generate (JavaBuilder jb) {
      String pack = getPackage();
      if (pack != null) {
         String packagePrefix = "package ";
         // Accepts either "x.y" or "package x.y".
         if (!pack.startsWith(packagePrefix)) {
            pack = packagePrefix + pack;
         }
         jb.nl(pack  + ";").nl();
      }
      
      if (disableFormatter) {
         jb.nl("// @formatter:off");
      }
      
      Set<String> imports = getImports();
      if (!imports.isEmpty()) {
         for (String imp : imports) {
            jb.nl("import " + imp + ";");
         }
         jb.nl();
      }
      
      if (javadoc != null) {
         jb.javadoc(javadoc);
      }
      jb.annotate(annotations);
      // removeEmpty trims each part and drops blank ones, so no extra spaces appear, e.g. "public
      // interface Api {" when nothing is extended.
      jb.nl(StringUtils.join (" ", removeEmpty(getModifiersStr(), "interface", name, extend(), "{")));
      // nl(int) adds only blank lines; with spacing off, members print back to back.
      jb.nl(spacing ? 1 : 0)
        .down();
      for (Item it : items) {
         it.generate(jb);
         jb.nl(spacing ? 1 : 0);
      }
      jb.up().nl("}").nl();
      
      if (disableFormatter) {
         jb.nl("// @formatter:on")
           .nl();
      }
   }
   
   private Collection<String> removeEmpty(String ...strings) {
      Collection<String> array = new ArrayList<> ();
      for (String string : strings) {
         if (!string.trim().isEmpty()) {
            array.add(string.trim());
         }
      }
      return array;
   }
   
   private String extend () {
      return extend.length() == 0 ? "" : 
         extend.startsWith("extends ") ? extend : "extends " + extend;
   }
   
   @Override
   public Interface imports (String ...imports) {
      return (Interface)super.imports(imports);
   }
   
   @Override
   public Interface imports (Class<?> ...imports) {
      return (Interface)super.imports(imports);
   }
   
   @Override
   public Interface staticImports (Class<?> ...imports) {
      return (Interface)super.staticImports(imports);
   }
   
   @Override
   public Interface modifiers (String ...mods) {
      return (Interface)super.modifiers(mods);
   }
   
   @Override
   public Interface addItem (Item item) {
      // An item with no modifier list yet gets an empty one from removeModifiers, so it prints no
      // modifiers at all instead of the default public.
      if (item instanceof Clazz) {
         // public and static not needed on nested classes
         item.removeModifiers ("public", "static");
      }
      else {
         // these ones are for sure unnecessary
         item.removeModifiers("public", "static", "final");
      }
      return (Interface)super.addItem(item);
   }
}
