package com.dorsavia.fmk2.util;

/**
 * Unchecked, so it can be thrown from any method without a throws clause.
 */
public class TodoException extends RuntimeException {

	public TodoException() {
		super("TODO");
	}
	
	public TodoException(String message) {
		super(message);
	}
}
