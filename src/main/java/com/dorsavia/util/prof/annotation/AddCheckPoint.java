package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Adds a checkpoint to the TimeInfo of the target.
 * <p>
 * Note: {@link InsertCheckPoint} is more versatile.
 * 
 * @see InsertCheckPoint
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface AddCheckPoint {

  /** CheckPoint code */
  String checkpoint();

  /**
   * Target used to retrieve TimeInfo.
   */
  String target() default "$0";

  /**
   * If true code also casts target to {@link #type()}.
   */
boolean cast() default false;

  /**
   * Type name if cast expression is to be used.
   */
  String type() default "";
}
