/*
 * Unchecked exception whose default message reports that an object has been disposed.
 */
package com.dorsavia.util;

public class DisposedException extends RuntimeException {

	public DisposedException() {
		super("Object disposed");
	}

	public DisposedException(String message) {
		super(message);
	}
	
}
