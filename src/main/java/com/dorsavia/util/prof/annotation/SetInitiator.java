/*
 * Declares a deprecated, runtime-retained annotation about setting a TimeInfo initiator; lacking a
 * Target restriction, it may annotate most kinds of declarations.
 */
package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sets the initiator of a TimeInfo.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface SetInitiator {
	
	
	/** New initiator. */
  String initiator() default "$0";
	
  String target() default "$0";

  boolean cast() default false;

	boolean override () default true;
	
	String checkpoint() default "";
}
