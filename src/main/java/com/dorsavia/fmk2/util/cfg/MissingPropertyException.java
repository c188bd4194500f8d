package com.dorsavia.fmk2.util.cfg;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class MissingPropertyException extends RuntimeException {

	public MissingPropertyException(String message) {
		super(message);
	}

}
