package com.dorsavia.ibus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is the RPC type marker in order to enable the use of remote method parameters.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Remote 
{

}
