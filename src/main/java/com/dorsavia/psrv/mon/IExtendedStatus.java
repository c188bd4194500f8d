/*
 * Lets the aggregator read one monitoring status from indicator wrappers and extended statuses
 * alike.
 */
package com.dorsavia.psrv.mon;

public interface IExtendedStatus {
    ExtendedStatus.ExtStatus getMonitoringStatus();
}
