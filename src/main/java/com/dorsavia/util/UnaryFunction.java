/*
 * Single-method contract that maps one input of type P to a result of type R.
 */
package com.dorsavia.util;

public interface UnaryFunction<P, R> {

    public R apply(P input);

}
