package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds a field with standard getter/setters.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface AddField {

  /**
   * These bits match java.lang.reflect.Modifier, with 1 << 5 skipped. The flags are disjoint, so
   * the default PRIVATE + TRANSIENT equals 2 + 128 = 130, the same as OR-ing them.
   */
  int PUBLIC = 1, PRIVATE = 1 << 1, PROTECTED = 1 << 2, STATIC = 1 << 3,
      FINAL = 1 << 4, VOLATILE = 1 << 6, TRANSIENT = 1 << 7;

  /** Field name */
  String name();

  /** Set true to add a getter */
  boolean getter() default true;

  /** Set true to add a setter */
  boolean setter() default true;

  /**
   * Name of the field type.
   */
  String type() default "";

  /**
   * Class of the field type.
   */
  Class<?> cls() default Object.class;

  /** Field modifiers */
  int modifiers() default PRIVATE + TRANSIENT;
}
