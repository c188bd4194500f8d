/*
 * Builds and renders a Java class declaration, then can compile and load it at run time. generate
 * writes the package line, sorted imports, an optional formatter-off marker, javadoc, annotations
 * and the header, then each member item one indent level deeper, with a blank line between members
 * when spacing is on. compile renders the source into a fresh builder and stores it under a
 * temporary directory laid out by package. It then hands the file to CompileTool.DEFAULT and
 * removes the directory afterwards.
 */
package com.dorsavia.javagen;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Clazz extends CompilationUnit {
   
   private static final Log log = Logging.get (Clazz.class);
   
   /**
    * Holds the whole clause, e.g. "extends Base", so the header can join it in directly.
    */
   private String extend = "";
   /**
    * Names in declaration order; Class arguments add a simple name plus an import, strings go in
    * verbatim.
    */
   private final List<String> implemented = new ArrayList<> ();

   public Clazz (String name) {
      super (name);
   }
   
   @Override
   public void generate (JavaBuilder jb) {
      String pack = getPackage();
      if (pack != null) {
         jb.nl("package " + pack + ";").nl();
      }
      Set<String> imports = getImports();
      if (!imports.isEmpty()) {
         for (String imp : imports) {
            jb.nl("import " + imp + ";");
         }
         jb.nl();
      }
      
      if (disableFormatter) {
         jb.nl("// @formatter:off")
           .nl();
      }
      
      if (javadoc != null) {
         jb.javadoc(javadoc);
      }
      jb.annotate(annotations);
      
      // Empty parts leave extra spaces that trim and replace shrink; e.g. with no superclass but
      // one interface, "public class A  implements X {" becomes "public class A implements X {".
      jb.nl(StringUtils.join(" ", new String[] {getModifiersStr(), "class", name, extend, implementString(), "{"})
            .trim().replace("  ", " "));
      // nl(int) writes only blank lines, so spacing off prints members back to back.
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
   
   @Override
   public Clazz imports (String ...imports) {
      return (Clazz)super.imports(imports);
   }
   
   @Override
   public Clazz imports (Class<?> ...imports) {
      return (Clazz)super.imports(imports);
   }
   
   @Override
   public Clazz code (String ...lines) {
      return (Clazz)super.code(lines);
   }
   
   public Clazz extend (Class<?> cls) {
      return extend(cls.getName());
   }
   
   public Clazz extend (String extend) {
      if (extend == null) {
         this.extend = null;
      }
      else {
         this.extend = "extends " + extend;
      }
      return this;
   }
   
   public Clazz implement (Class<?> ...classes) {
      for (Class<?> cls : classes) {
         imports(cls);
         // The simple name resolves through the import added just above; e.g. java.io.Serializable
         // becomes an import plus "implements Serializable".
         implemented.add(cls.getSimpleName());
      }
      return this;
   }
   
   public Clazz implement (String ...implement) {
      for (String imp : implement) {
         implemented.add(imp);
      }
      return this;
   }
   
   private String implementString() {
      if (implemented.isEmpty()) {
         return "";
      }
      else {
         return "implements " + StringUtils.join(", ", implemented);
      }
   }
   
   @Override
   public Clazz modifiers (String ...mods) {
      return (Clazz)super.modifiers(mods);
   }
   
   public Class<?> compile() throws Exception {
      JavaBuilder jb = new JavaBuilder();
      generate(jb);
      if (log.isDebugEnabled()) {
         log.debug(jb.getString());
      }
      File tmpdir = Files.createTempDir("ijc");
      try {
         String pack = getPackage();
         // E.g. package a.b and name Gen give the class name a.b.Gen, stored as a/b/Gen.java under
         // the temp root.
         String className = pack == null ? name : pack + "." + name;
         // The source goes in its package's directory, so the class is loaded from the temp root.
         File file = new File(tmpdir, className.replace('.', File.separatorChar) + ".java");
         Files.store(file, jb.getString().getBytes());
         // This object's class loader becomes the parent, so generated code can refer to the
         // classes it can see; tmpdir is the loader root.
         return CompileTool.DEFAULT.compile(file, className, getClass().getClassLoader(), tmpdir);
      }
      finally {
         // Runs whether or not compilation succeeds; the returned class has already been loaded by
         // then.
         Files.deleteRecursively(tmpdir);
      }
   }
}
