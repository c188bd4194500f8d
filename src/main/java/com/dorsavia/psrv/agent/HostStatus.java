/*
 * The two connection states a host can report: connected or disconnected.
 */
package com.dorsavia.psrv.agent;

public enum HostStatus {
	connected,
	disconnected
}
