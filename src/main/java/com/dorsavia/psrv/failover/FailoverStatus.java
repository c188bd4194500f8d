/*
 * Immutable status snapshot built by the failover manager and handed to its subscribers; toString
 * lists every field.
 */
package com.dorsavia.psrv.failover;

public class FailoverStatus {
	/**
	 * Filled with the peer's host id from the failover config, or null without one.
	 */
	public final String masterHostId;
	public final String masterUrl;
	public final boolean main;
	public final boolean standbyMode;
	/**
	 * In standby mode this means the outgoing link is up; otherwise it means a peer session is
	 * accepted.
	 */
	public final boolean connected;
	public final boolean takenOver;
	public final boolean hasConflicts;
	public final boolean enabled;

	public FailoverStatus(String masterHostId, String masterUrl, boolean main, boolean standbyMode,
	                      boolean connected, boolean takenOver, boolean hasConflicts, boolean enabled) {
		this.masterHostId = masterHostId;
		this.masterUrl = masterUrl;
		this.main = main;
		this.standbyMode = standbyMode;
		this.connected = connected;
		this.takenOver = takenOver;
		this.enabled = enabled;
		this.hasConflicts = hasConflicts;
	}

	@Override
	public String toString() {
		return "FailoverStatus{" +
				"masterHostId='" + masterHostId + '\'' +
				", masterUrl='" + masterUrl + '\'' +
				", main=" + main +
				", standbyMode=" + standbyMode +
				", connected=" + connected +
				", takenOver=" + takenOver +
				", hasConflicts=" + hasConflicts +
				", enabled=" + enabled +
				'}';
	}
}
