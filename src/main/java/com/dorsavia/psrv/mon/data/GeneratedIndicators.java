package com.dorsavia.psrv.mon.data;

public interface GeneratedIndicators {

	/**
	 * percent of XmxMemory / max heap => maxHeap
	 */
	public static final String PERCENT_MAX_HEAP       = "percentMaxHeap";
	
	/**
	 * inital of XmsMemory / max heap => initHeap
	 */
	public static final String PERCENT_INIT_HEAP      = "percentInitHeap";
	
	/**
	 * uptime
	 */
	public static final String UPTIME                 = "uptime";
	
}
