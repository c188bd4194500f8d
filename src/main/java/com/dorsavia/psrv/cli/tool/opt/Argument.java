/*
 * Marks a public field as a positional argument; position indexes the context's arguments and sets
 * declaration order.
 */
package com.dorsavia.psrv.cli.tool.opt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Argument {
  int position() default 0;
}
