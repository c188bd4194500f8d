package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inserts code before the start of the execution.
 * 
 * @see InsertAfter
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InsertBefore {
	
	/**
	 * Code to insert on method call.
	 */
	String code();
	
		/**
	 * Condition to validate the call.
	 */
	String condition() default "";	

}
