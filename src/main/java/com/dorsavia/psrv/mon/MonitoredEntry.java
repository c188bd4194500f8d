package com.dorsavia.psrv.mon;

import com.dorsavia.psrv.mon.ExtendedStatus.ExtStatus;

/**
 * Monitoring rule: when the target indicator of the item compares to the value, the status is the expected result.
 */
public interface MonitoredEntry {
	String getItem();
	String getTargetIndicator();
	Object getComparedValue();
	ExtStatus getExpectedResult();
	String getPackageId();
	String getProcessName();
	boolean isValidEntry();
	String logMonitoringConfiguration();
	String toMonitoringParameter();
}
