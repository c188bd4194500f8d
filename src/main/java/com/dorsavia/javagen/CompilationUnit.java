/*
 * Shared state for top-level types: package, a sorted duplicate-free import set, member spacing
 * and a formatter-off flag, which subclasses read in their generate(JavaBuilder). generate(File)
 * writes the rendered unit under a package directory.
 */
package com.dorsavia.javagen;

import com.dorsavia.io.Files;
import com.dorsavia.util.ClassUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public abstract class CompilationUnit extends Item {

   private String pack;
   
   protected boolean spacing = true;
   
   protected boolean disableFormatter;
   
   /**
    * A TreeSet, so imports print sorted and a repeated name is stored once; static imports sort
    * among them by their "static " prefix.
    */
   private final Set<String> imports = new TreeSet<> ();
   
   public CompilationUnit (String name) {
      super(name);
   }

   public void setPackage (String pack) {
      this.pack = pack;
   }
   
   public CompilationUnit pack (String pack) {
      this.pack = pack;
      return this;
   }

   public File generate (File dir) throws IOException {
      byte[] code = generate().getBytes("UTF-8");
      // E.g. package a.b and name Gen give a/b/Gen.java under dir; with no package, dir/Gen.java.
      String path = (pack == null) ? name : (pack + '.' + name).replace('.', File.separatorChar);
      File out = new File(dir, path  + ".java");
      Files.store (out, code);
      return out;
   }
   
   public CompilationUnit imports (String ...imports) {
      for (String i : imports) {
         if (!ClassUtils.isImplicitlyImported(i)) {
            this.imports.add(i); 
         }
      }
      return this;
   }
   
   public CompilationUnit imports (Class<?> ...imports) {
      for (Class<?> c : imports) {
         if (!ClassUtils.isImplicitlyImported(c)) {
            // Nested classes have binary names such as java.util.Map$Entry, which source writes as
            // java.util.Map.Entry.
            this.imports.add(c.getName().replace('$', '.')); 
         }
      }
      return this;
   }
   
   public CompilationUnit staticImports (Class<?> ...imports) {
      for (Class<?> c : imports) {
         if (!ClassUtils.isImplicitlyImported(c)) {
            // Stored with its keyword so the generators' "import " prefix yields e.g. "import
            // static a.B.*;".
            this.imports.add("static " + c.getName().replace('$', '.') + ".*"); 
         }
      }
      return this;
   }
   
   public CompilationUnit disableFormatter() {
      disableFormatter = true;
      return this;
   }
   
   public String getPackage() {
      return pack;
   }
   
   public Set<String> getImports() {
      return imports;
   }
   
   public void setSpacing (boolean spacing) {
      this.spacing = spacing;
   }
}
