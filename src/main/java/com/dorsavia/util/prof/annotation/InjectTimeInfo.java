package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects a TimeInfo field into the class.
 * 
 * @see InitTimeInfo
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectTimeInfo {
	
	
	/**
	 * Field name.
	 */
	String name() default "timeInfo";
	
	/**
	 * Field level Visibility.
	 */
	String visibility() default "private";
}
