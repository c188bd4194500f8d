package com.dorsavia.psrv.cli.annotations.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark a {@link com.dorsavia.psrv.cli.tool.Command} as development-only.
 *
 * Compare with {@link ServerSafe}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Development {
}
