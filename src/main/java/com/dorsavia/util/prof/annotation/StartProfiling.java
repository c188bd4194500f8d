package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inserts code starting profiling.
 *
 * @see EndProfiling
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StartProfiling {

	/**
	 * When true the start code is inserted before the call, as with the other insertBefore flags.
	 * target, getTimeInfo and setTimeInfo say where the TimeInfo is read and stored. An empty
	 * target falls back to the InjectTimeInfo field.
	 */
	boolean insertBefore() default true;
	
	  /** 
	   * Profiler used to log the transaction.
     */
    String profiler() default "";
    
    /**
     * Expression giving the TimeInfo id.
     */
    String id() default "";
    
    /** 
     * TimeInfo context, see {@link com.dorsavia.util.prof.TimeInfo#getContext()}.
     */
    String context() default "";
	
	/**
	 * Initiator of the transaction.
	 */
    String initiator() default "";

    /**
     * Expression giving the parent id.
     */
    String parentId() default "";

    /**
     * Expression giving the parent TimeInfo.
     */
    String parentTimeInfo() default "";
	
	  /** 
     * Parent of current transaction.
     */
	String parent() default "";
	
	/** 
     * Target field used to retrieve TimeInfo.
     * If empty {@link InjectTimeInfo} is used.
     * 
     */
    String target() default "";
    
    /**
     * Whether profiling is resumed.
     */
	boolean resume() default false;
    
    
    /** 
     * Code storing the TimeInfo.
     */
    String setTimeInfo() default "";
    
    /**
     * Code retrieving the TimeInfo.
     */
    String getTimeInfo() default "";
    
	  /** 
     * Condition guarding the inserted code.
     */
	String condition() default "";
	
}
