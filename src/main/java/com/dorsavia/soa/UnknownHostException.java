/*
 * Checked exception whose message is the host identifier that could not be resolved.
 */
package com.dorsavia.soa;

public class UnknownHostException extends Exception {
	public UnknownHostException(String hostId) {
		super(hostId);
	}
}
