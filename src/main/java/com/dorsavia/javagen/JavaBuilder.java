/*
 * Accumulates generated text in a StringBuilder with an indent level of two spaces per step;
 * down() raises the level and up() lowers it. The nl and nls variants indent, write their text and
 * end the line, while append writes raw text.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.StringUtils;

import java.util.List;

public class JavaBuilder {
   
   private int indentLevel = 0;
   
   private final StringBuilder sb = new StringBuilder();
   
   /**
    * A call with no arguments picks nl(), which writes only the newline, with no indent.
    */
   public JavaBuilder nl (String ...strings) {
      indent();
      return append(StringUtils.join ("", strings)).nl();
   }
   
   public JavaBuilder nls (String ...strings) {
      indent();
      return append(StringUtils.join (" ", strings)).nl();
   }
   
   public JavaBuilder indent() {
      for (int i = 0 ; i < indentLevel ; i++) {
         sb.append("  ");
      }
      return this;
   }
   
   public JavaBuilder down() {
      indentLevel++;
      return this;
   }
   
   public JavaBuilder up() {
      // No lower bound; below zero, indent() writes nothing.
      indentLevel--;
      return this;
   }
   
   public JavaBuilder nl() {
      return append("\n");
   }
   
   public JavaBuilder nl(int nb) {
      for (int i = 0 ; i < nb ; i++) {
         append("\n");
      }
      return this;
   }
   
   public void javadoc (String javadoc) {
      String[] javadocLines = javadoc.split("\n");
      if (javadocLines.length > 0 && !javadocLines[0].contains(".")) {
         javadocLines[0] += ".";
      }
      if (javadocLines.length == 1) {
         indent().append("/** ").append(javadocLines[0]).append(" */").nl();
      }
      else {
         indent().append("/**").nl();
         for (String line : javadocLines) {
            indent().append(" * ").append(line).append("\n");
         }
         indent().append(" */").nl();
      }
   }

   public JavaBuilder append (String s) {
      sb.append(s);
      return this;
   }
   
   public String getString() {
      return sb.toString();
   }
   
   public void annotate (List<String> annotations) {
      for (String s : annotations) {
         indent().append(s).nl();
      }
   }
}
