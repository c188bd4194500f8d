/*
 * A logger's name paired with a display label.
 */
package com.dorsavia.psrv.repo;

public interface LoggerDesc {
    String getName();
    String getLabel();
}
