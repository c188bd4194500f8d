/*
 * Marks a public model field that addOptions skips, so it yields neither option nor argument.
 */
package com.dorsavia.psrv.cli.tool.opt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IgnoreOption {
}
