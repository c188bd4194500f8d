package com.dorsavia.ibus.rpcv2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * this annotation may be used on RPC endpoints to specify the fixed methodId.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodId {

    short id();
}
