package com.dorsavia;

/**
 * Same key and default as SysPI.SHARED_JDK_TIMER_PURGE_PERIOD; change both together.
 */
public interface TimerPI {
    /** Purge period of shared JDK timer */
    PI SHARED_JDK_TIMER_PURGE_PERIOD = new PI("sharedJdkTimer.purgePeriod", "5s"); 

}
