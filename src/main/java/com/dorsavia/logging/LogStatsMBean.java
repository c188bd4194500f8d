/*
 * JMX management interface with the read-only attributes WarnCount, ErrorCount and
 * StackTraceCount.
 */
package com.dorsavia.logging;

public interface LogStatsMBean {

    int getWarnCount();

    int getErrorCount();

    int getStackTraceCount();
}
