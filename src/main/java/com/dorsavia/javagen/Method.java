/*
 * Renders a method: javadoc, annotations, a header of modifiers, the return type when not null,
 * name, parameters and throws clause, then the body items and a closing brace followed by a blank
 * line.
 */
package com.dorsavia.javagen;

import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Method extends Item {

   /**
    * Null omits the return type from the header, which is how constructors are written.
    */
   protected String returnType;
   
   protected List<Param> params = new ArrayList<> ();
   
   protected List<String> exceptions = new ArrayList<> ();
   
   public Method (String name, String returnType) {
      super(name);
      this.returnType = returnType;
   }
   
   public Method (String name) {
      this(name, "void");
   }
   
   public Method param (String type, String name, boolean isFinal) {
      params.add (new Param(type, name, isFinal));
      return this;
   }
   
   public Method param (String type, String name) {
      return param (type, name, false);
   }
   
   public void exceptions (String ...exs) {
      for (String exception : exs) {
         exceptions.add(exception);
      }
   }
   
   @Override
   public void generate (JavaBuilder jb) {
      if (javadoc != null) {
         jb.javadoc(javadoc);
      }
      jb.annotate(annotations);
      jb.indent();
      if (returnType == null) {
         jb.append(StringUtils.join(" ", new String[] {getModifiersStr(), name}).trim());
      }
      else {
         jb.append(StringUtils.join(" ", new String[] {getModifiersStr(), returnType, name}).trim());
      }
      jb.append("(").append(StringUtils.join(", ", params)).append(")");
      if (!exceptions.isEmpty()) {
         jb.append(" throws ");
         jb.append(StringUtils.join(", ", exceptions));
      }
      jb.append(" {").nl();
      
      for (Item it : items) {
         // Code items indent again through nl, so at builder level 1 a body line gets four spaces:
         // two here and two from Code.
         jb.indent();
         it.generate(jb);
      }
      // The closing brace uses the header's level, and the trailing nl leaves a blank line after
      // the method.
      jb.nl("}").nl();
   }
   
   /** @deprecated use {@link #addAnnotation(String)} */
   @Deprecated
   public void annotations (String ann) {
      addAnnotation(ann);
   }
}
