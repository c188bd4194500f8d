package com.dorsavia.util.prof.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Logs the timeInfo at method exit.
 * 
 * @see InsertAfter
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface LogOnExit {
	
	  /**
     * Target used to retrieve TimeInfo.
     */
    String target() default "$0";
	  
    /** 
     * CheckPoint Id.
     */
	String checkpoint();
	
	  /** 
     * Logger used for logging.
     */
    String logger() default "";
	
	/** 
	 * Logging category.
     */
	String category();
	
	/** 
	 * Initiator of the call.
	 */
    String initiator()  default "$0";

	/**
	 * Whether to reset TimeInfo.
	 */
	boolean reset() default false;
	
}
