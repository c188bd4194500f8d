package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inserts a checkpoint after the call.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckPointAfter {

	  /**
     * Target field used to retrieve TimeInfo.
     * If empty {@link InjectTimeInfo} is used.
     * 
     */
    String target() default "";
    
    /**
     * If present TimeInfo is not read from target.
     */
    String getTimeInfo() default "";    

	  
    /** 
     * CheckPoint Id 
     */
	String checkpoint();
	
	
	/** 
	 * Flag activating the checkpoint.
	 */
	String activationFlag() default "";
	
	  /** 
     * Condition guarding the inserted code.
     */
    String condition() default "";  
	
	  /** 
     * Code giving the time in milliseconds. 
     * If either millis or nanos are used given time is used otherwise current time is retrieved. 
     */
    String getMillis() default "";	
	
    /** 
     * Code giving the time in nanoseconds. 
     * If either millis or nanos are used given time is used otherwise current time is retrieved. 
     */
    String getNanos() default "";
	
}
