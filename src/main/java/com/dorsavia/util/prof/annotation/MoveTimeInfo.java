package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Moves a TimeInfo reference to dest.
 *
 * @see CopyRef
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MoveTimeInfo {

  /**
   * Insert before call.
   */
  boolean insertBefore() default true;

  /**
   * Source
   */
  String src() default "";

  /** Second source */
  String src2() default "";

  /**
   * Destination
   */
  String dest();

  /**
   * Condition guarding the inserted code.
   */
  String condition() default "";
}
