package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inserts code ending profiling.
 * 
 * @see StartProfiling
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EndProfiling {

	/**
	 * Insert before call.
	 */
	boolean insertBefore() default true;
	
	  /** 
	   * Profiler used to log the transaction.
     */
    String profiler() default "";	
	
	  /**
     * Target field used to retrieve TimeInfo.
     * If empty {@link InjectTimeInfo} is used.
     * 
     */
    String target() default "";
    
	/**
	 * Optional code retrieving the TimeInfo.
	 */
    String getTimeInfo() default "";    

	/**
	 * Initiator of the call.
	 */
    String initiator() default "";
	
	  /** 
     * Condition guarding the inserted code.
     */
	String condition() default "";
	
	
	/**
	 * Profiling category.
	 */
	String category() default "PERF";
	
	
	/**
	 * Logger used.
	 */
	String logger() default "";
	

}
