package com.dorsavia.psrv.mon.data;

public interface RunInfoContent {
	
	/**
	 * start time of the all monitorings
	 */
	public static final String START_TIME   = "startTime";
	
	/**
	 * stop time of the all monitorings
	 */
	public static final String STOP_TIME    = "stopTime";
}
