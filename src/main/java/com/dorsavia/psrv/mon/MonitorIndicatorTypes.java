/*
 * Names the indicators that monitoring rules target, grouped as process, sub connection and
 * failover indicators; MonitorConfig compares a rule's target against these strings
 * case-sensitively.
 */
package com.dorsavia.psrv.mon;

public interface MonitorIndicatorTypes {

    // process indicators
    String SCHEDULE_COMPLIANCE = "scheduleCompliance";
    String USED_MEMORY = "usedMemory";
    String USED_HEAP = "usedHeap";
    String INIT_HEAP = "initHeap";
    String MAX_HEAP = "maxHeap";
    String PERCENT_CPU_LOAD = "percentCpuLoad";
    /**
     * Percent of maximum heap; the defaults warn at 70 and error at 90.
     */
    String PERCENT_MAX_HEAP = "percentMaxHeap";
    String PERCENT_INIT_HEAP = "percentInitHeap";
    String UPTIME = "uptime";


    // sub connection indicators
    String SUB_CONNECTION_STATUS = "status";
    String SUB_CONNECTION_HAS_ERROR = "hasError";


    // failover indicators
    String FAILOVER_MAIN = "main";
    String FAILOVER_CONNECTION = "connected";
    String FAILOVER_TAKEN_OVER = "takenOver";
    String FAILOVER_CONFLICT = "hasConflicts";
}
