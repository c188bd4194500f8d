/*
 * Help text for the command when placed on a model class, or for the option when on a field.
 */
package com.dorsavia.psrv.cli.tool.opt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Help {
  String value();
}
