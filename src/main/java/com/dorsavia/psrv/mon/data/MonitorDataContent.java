/*
 * Defines eight constant string keys for monitoring values, so that the code that writes
 * monitoring data and the code that reads it match entries by exactly the same spelling.
 */
package com.dorsavia.psrv.mon.data;

public interface MonitorDataContent {

	public static final String USED_MEMORY        = "usedMemory";
	public static final String INIT_HEAP          = "initHeap";
	public static final String COLLECTION_COUNT   = "collectionCount";
	public static final String COLLECTION_TIME    = "collectionTime";
	public static final String PROCESS_CPU_LOAD   = "processCpuLoad";
	public static final String PERCENT_CPU_LOAD   = "percentCpuLoad";
	public static final String USED_HEAP          = "usedHeap";
	public static final String MAX_HEAP           = "maxHeap";
	
}
