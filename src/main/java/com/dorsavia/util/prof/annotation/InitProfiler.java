package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Initializes a profiler instance.
 *
 * @see StartProfiling
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InitProfiler {
	
	/**
	 * Profiler name.
	 */
	String name();
	
	/**
	 * List of optional properties. 
	 */
	String properties() default "";
	
	  /**
     * If provided, code testing whether properties are present.
	 */
	String hasProperties() default "";	
	
    /**
     * Whether this is a transaction containing multiple calls.
     */
	boolean isTransaction() default false;

	/**
	 * Insert before call.
	 */
	boolean insertBefore() default true;
	
	/**
	 * Condition to call the profiler.
	 */
	String condition() default "";
	
}
