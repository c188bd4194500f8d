/*
 * Unchecked error for a process id that is unknown or not running, marked through the
 * NonCriticalError interface.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.NonCriticalError;

public class NotRunningException extends RuntimeException implements NonCriticalError {
    public NotRunningException(String processId) {
        super("Process unknown or not running: " + processId);
    }
}
