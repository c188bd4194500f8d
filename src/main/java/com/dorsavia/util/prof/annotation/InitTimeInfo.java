package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Initializes a TimeInfo instance.
 * 
 * @see InjectTimeInfo
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface InitTimeInfo {

  /** Target used to store TimeInfo. */
  String target() default "$0";

  /** Type name of the target. */
  String type() default "";

  /** TimeInfo context. */
  String context() default "$0";

  /** Profiling category. */
  String category() default "";

  /** Condition guarding the inserted code. */
  String condition() default "";

  /** Profiler used. */
  String profiler() default "";

  /** If true code also casts target to {@link #type()}. */
  boolean cast() default false;

  /** TimeInfo initiator. */
  String initiator() default "$0";
}
