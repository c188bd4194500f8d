package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Copies a TimeInfo reference from one target to another.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface CopyTimeInfo {
	/**
	 * Source target.
	 */
	String from();
	/**
	 * Destination target
	 */
	String to();


	/**
	 * Type of the source.
	 */
	String type() default "";
}
