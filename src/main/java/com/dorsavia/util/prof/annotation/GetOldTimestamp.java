package com.dorsavia.util.prof.annotation;

/**
 * Marks the method retrieving an old style timestamp.
 * 
 * @see AddOldTimestamp
 */
@Deprecated
public @interface GetOldTimestamp {
}
