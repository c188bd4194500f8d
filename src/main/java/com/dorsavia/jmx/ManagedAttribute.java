/*
 * Runtime-retained annotation for methods that carry monitored-attribute metadata; every element
 * is a string that defaults to empty.
 */
package com.dorsavia.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value ={ ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ManagedAttribute {
 
	String category() default "";

	String name() default "";

	String kind() default "";

	String description() default "";

	
}
