/*
 * Field annotation whose value replaces the display name of the generated option's value argument.
 */
package com.dorsavia.psrv.cli.tool.opt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgName {
  String value() default "";
}
