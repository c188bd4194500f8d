package com.dorsavia.util.prof.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Changes the initiator of a TimeInfo.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChangeInitiator {

    /**
     * Insert before call.
     */
    boolean insertBefore() default true;

    /**
     * Target field used to retrieve TimeInfo if not in {@link InjectTimeInfo}
     */
    String target() default "";

    /**
     * If present, code used to get TimeInfo.
     */
    String getTimeInfo() default "";
	
	/** New TimeInfo initiator. */
	String initiator();
	
	
	/** Condition guarding the inserted code. */
  String condition() default "";	
}
