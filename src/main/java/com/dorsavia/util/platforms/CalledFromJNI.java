package com.dorsavia.util.platforms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks methods that are called from JNI code (in c/cpp files).
 * Call might not be direct (JNI code call an API which calls this method for instance).
 *
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CalledFromJNI {
	/**
	 * Comment explaining details.
	 */
	String comment() default "";
}
