package com.dorsavia.ibus.srv.tcp;

/**
 * Rejected connections with a reason.
 * 
 */
class RejectedException extends Exception {

	public RejectedException(String message) {
		super(message);
	}
}
