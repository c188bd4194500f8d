/*
 * Checked exception that carries only a message and no cause.
 */
package com.dorsavia.psrv.mon;

public class UnsupportedMonitoringIndicator extends Exception {
	public UnsupportedMonitoringIndicator(String message) {
		super(message);
	}
}
