/*
 * Immutable pairing of an indicator name and value, optionally with a monitoring status, its
 * parameters, a message and an acknowledged flag. Instances are built only through the of
 * factories; the two-argument form leaves status, parameters and message null and acked false.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.psrv.mon.ExtendedStatus.ExtStatus;

/**
 * Value of a monitored indicator with the monitoring status computed for it.
 */
public class TreeIndicatorValueWrapper implements IExtendedStatus {
	public final String name;
	public final Object value;
	public final ExtStatus monitoringStatus;
	public final String monitoringParameters;
	public final String message;
	public final boolean acked;

	private TreeIndicatorValueWrapper(String name, Object value, ExtStatus monitoringStatus, String monitoringParameters, String message, boolean acked) {
		this.name = name;
		this.value = value;
		this.monitoringStatus = monitoringStatus;
		this.monitoringParameters = monitoringParameters;
		this.message = message;
		this.acked = acked;
	}

	public static TreeIndicatorValueWrapper of(String name, Object value) {
		return new TreeIndicatorValueWrapper(name, value, null, null, null, false);
	}

	public static TreeIndicatorValueWrapper of(String name, Object value, ExtStatus monitoringStatus, String monitoringParameters, String message, boolean acked) {
		return new TreeIndicatorValueWrapper(name, value, monitoringStatus, monitoringParameters, message, acked);
	}

	@Override
	public ExtStatus getMonitoringStatus() {
		return monitoringStatus;
	}

	@Override
	public String toString() {
		// The status is appended in brackets only when set; e.g. name "a" with value 5 and no
		// status gives "a=5".
		return name + "=" + value + (monitoringStatus == null ? "" : "[" + monitoringStatus + "]");
	}
}
