/*
 * A non-empty name replaces the field name as the option name; a non-empty alias becomes an extra
 * prefix as written.
 */
package com.dorsavia.psrv.cli.tool.opt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
  String name() default "";
  String alias() default "";
}
