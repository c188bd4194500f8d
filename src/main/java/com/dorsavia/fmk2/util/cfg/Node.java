package com.dorsavia.fmk2.util.cfg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so it can be read by reflection; allowed on types only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Node {
	/**
	 * The number of minimum occurrences (default = 0)
	 */
	int min() default 0;

	/**
	 * The number of maximum occurrences (default = Integer.MAX_VALUE =
	 * ubounded)
	 */
	int max() default Integer.MAX_VALUE;
}
