package com.dorsavia.ibus;

/**
 * {@link RuntimeException} thrown by IBus.
 */
public class IBusException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public IBusException(String message) {
		super(message);
	}

	public IBusException(Throwable cause) {
		super(cause);
	}
}
