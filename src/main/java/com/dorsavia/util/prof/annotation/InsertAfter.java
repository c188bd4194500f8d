package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inserts code after call.
 * 
 * @see InsertBefore
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InsertAfter {
	
	/**
	 * Code to insert on method call.
	 */
	String code();
	
	/** Condition guarding the inserted code. */
  String condition() default "";  

}
