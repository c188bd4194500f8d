package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copies value from src to dest.
 *
 * @see InsertBefore
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CopyRef {

  /**
   * Insert before call.
   */
  boolean insertBefore() default true;
  
  /**
   * Source of the copy.
   */
  String src();

  /**
   * Destination which stores the copy.
   */
  String dest();
  
  /**
   * Condition guarding the inserted code.
   */
  String condition() default "";
  
  /**
   * Type to cast to if the types of src/dest don't match.
   */
  String cast() default "";
  
  /**
   * Additional dependencies.
   *
   * @see #src()
   */
Class[] dependencies() default {};  
  
}
