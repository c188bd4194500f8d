package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Adds a timestamp using old style code.
 * @see AddCheckPoint
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface AddOldTimestamp {

	/**
	 * Code retrieving checkpoint instance.
	 * @see GetOldTimestamp
	 */
	String checkpoint();
	
	  /**
     * Target used to retrieve TimeInfo.
     */
    String target() default "$0";
	
	
	/**
	 * Arguments required to evaluate checkpoint information.
	 */
	String arguments() default "";	
	
}
