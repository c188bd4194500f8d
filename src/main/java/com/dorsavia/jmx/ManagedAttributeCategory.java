/*
 * Runtime-retained annotation naming a category on a type; its single value has no default and
 * must be given.
 */
package com.dorsavia.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ManagedAttributeCategory {
	String value();
}
