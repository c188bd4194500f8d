/*
 * Cheap checked exception carrying only a message.
 */
package com.dorsavia.fmk2.util;

public class LightException extends Exception {
	public LightException(String msg) {
		super(msg);
	}
    // no stack trace
    public Throwable fillInStackTrace() {
        return null;
    }
}
