package com.dorsavia.psrv.cli.annotations.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark a {@link com.dorsavia.psrv.cli.tool.Command} as safe/available on the server.
 * Typically, any {@link com.dorsavia.psrv.cli.tool.Command} without this annotation
 * means it is meant to be executed locally by the PSRV-CLI user, and not to be
 * available on the server.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerSafe {
}
