/*
 * Compiles one source file with the system Java compiler and loads the result through a
 * URLClassLoader rooted at a given directory, with the caller's loader as parent. The compiler's
 * classpath is the one set explicitly, or else one gathered from the context class loader's chain.
 * The source file is deleted in every case. After loading, the main class file and its numbered
 * anonymous class files beside the source are deleted too.
 */
package com.dorsavia.javagen;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class CompileTool {
   
   private static final Log log = Logging.get(CompileTool.class);
   
   public static final CompileTool DEFAULT = new CompileTool();
   
   /**
    * Null lets guessClasspath decide; DEFAULT is one shared instance, so setting this on it
    * affects all its callers.
    */
   private String classpath;
   
   public Class<?> compile (File file, String cname, ClassLoader pcl) throws Exception {
      // Uses the source's own directory as the loader root, which matches the class name only when
      // the class has no package.
      return compile(file, cname, pcl, file.getParentFile());
   }
   
   public Class<?> compile (File file, String cname, ClassLoader pcl, File dir) throws Exception {
      try {
         JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
         if (compiler == null) {
            throw new IllegalStateException("No compiler available. Please use a JDK");
         }
         try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ArrayList<String> args = new ArrayList<> ();
            String cp = getClasspath();
            if (cp == null) {
               cp = guessClasspath();
            }
            if (cp != null) {
               if (log.isDebugEnabled()) {
                  log.debug ("Using classpath: " + cp);
               }
               args.add("-classpath");
               args.add(cp);
            }
            args.add(file.getAbsolutePath());
            // Compiler messages and errors both go to out; a nonzero exit status turns them into
            // the exception text.
            if (compiler.run(null, out, out, args.toArray(Empty.STRING_ARRAY)) != 0) {
               String error = new String(out.toByteArray());
               throw new RuntimeException("Compilation error:\n" + error);
            }
         }
         try (URLClassLoader cl = 
               new URLClassLoader (new URL[] { dir.toURI().toURL() }, pcl)) {
            Class<?> cls = cl.loadClass(cname);
            // Anonymous classes are named cname$1, cname$2 and so on. Each is loaded before its
            // file is deleted, and the scan stops at the first missing number. The class files
            // beside the source carry the simple name.
            String simple = cname.substring(cname.lastIndexOf('.') + 1);
            for (int i = 1;; i++) {
               File f = new File(file.getParentFile(), simple + "$" + i + ".class");
               if (!f.exists()) break;
               cl.loadClass(cname + "$" + i);
               f.delete();
            }
            // javac without -d writes class files next to the source, which is where these deletes
            // look.
            new File(file.getParentFile(), simple + ".class").delete();
            return cls;
         }
      }
      finally {
         file.delete();
      }
   }
   
   public String getClasspath() {
      return classpath;
   }
   
   public void setClasspath (String classpath) {
      this.classpath = classpath;
   }
   
   private static String guessClasspath() {
      // Walks from the context loader up through each parent, adding the file path of each
      // convertible URL of every URLClassLoader, separated by the platform path separator; null
      // when nothing is found means no -classpath option is passed.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      StringBuilder s = new StringBuilder();
      while (cl != null) {
         if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader)cl).getURLs()) {
               if (s.length() > 0) {
                  s.append(File.pathSeparator);
               }
               try {
                  s.append(new File(url.toURI()).getAbsolutePath());
               }
               catch (URISyntaxException e) {
                  if (log.isDebugEnabled()) {
                     log.debug ("Ignoring URL " + url);
                  }
               }
            }
         }
         cl = cl.getParent();
      }
      return (s.length() > 0) ? s.toString() : null;
   }
   
   public static boolean isCompilerAvailable () {
      return (ToolProvider.getSystemJavaCompiler() != null);
   }
}
