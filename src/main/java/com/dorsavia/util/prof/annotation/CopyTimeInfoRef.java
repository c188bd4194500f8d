package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copies a TimeInfo reference from src to dest.
 *
 * @see CopyTimeInfo
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CopyTimeInfoRef {

  /**
   * Insert before call.
   */
  boolean insertBefore() default true;

  /**
   * Source - TimeInfo
   */
  String src();

  /**
   * Destination
   */
  String dest();

  /**
   * Condition guarding the inserted code.
   */
  String condition() default "";
}
