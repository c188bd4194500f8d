/*
 * Read-only view of one log call: its logger, level, message, throwable, thread and time.
 */
package com.dorsavia.logging;

public interface LogEvent {

    Log getLogger();

    int getLevel();

    String getCategory();

    Object getMessage();

    Throwable getThrowable();

    String getMessageStr();

    Thread getThread();

    String getThreadName();

    long getTimestamp();

    String getShortCategory();
}
