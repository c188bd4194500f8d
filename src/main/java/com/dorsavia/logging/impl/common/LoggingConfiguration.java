/*
 * Source of per-logger levels, log file managers and configuration-change callbacks.
 */
package com.dorsavia.logging.impl.common;

import com.dorsavia.logging.impl.async.LogFileManager;

public interface LoggingConfiguration {

    void watch(Runnable runnable);

    int getLoggerLevel(String name);

    LogFileManager newLogFileManager();
}
