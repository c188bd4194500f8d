/*
 * An unchecked exception for timeouts, so callers do not need to declare it.
 */
package com.dorsavia;

/**
 * Default timeout exception
 */
public class TimeoutException extends RuntimeException {

    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }
}
