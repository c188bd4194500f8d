/*
 * Named settings with string defaults: monitor output directory, days kept before pruning, latency
 * log period and the global disruptor switch.
 */
package com.dorsavia.event;

import com.dorsavia.PI;

/**
 * Configuration parameter interface
 */
public interface QPI {
    PI MONITOR_OUTPUT_DIR = new PI("monitorOutputDir", "monitoring_info");
    PI MONITOR_OUTPUT_DIR_DELETE_FILES_AFTER = new PI("monitorOutputDir.deleteFilesAfter", "10"); //days
    PI MONITOR_LATENCY_LOG_PERIOD = new PI("monitorLatencyLogPeriod", "5m");
    PI ALLOW_DISRUPTOR = new PI("allowDisruptor", "false");

}
