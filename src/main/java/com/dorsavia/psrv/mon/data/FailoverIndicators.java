/*
 * Defines four constant string keys, shared by whatever class implements or references this
 * interface.
 */
package com.dorsavia.psrv.mon.data;

public interface FailoverIndicators {

	public static final String FAILOVER_MAIN 		  = "main";
	public static final String FAILOVER_CONNECTION    = "connected";
	public static final String FAILOVER_TAKEN_OVER    = "takenOver";
	public static final String FAILOVER_CONFLICT      = "hasConflicts";
	
}
