/*
 * Extends a process status with whether initialisation succeeded and the schedule compliance, both
 * exposed as JSON properties; the constructor copies the six base fields from an existing status.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.sched.ScheduleCompliance;

public class ProcessStatusInfo extends ProcessStatus {
    @JsonProperty
    public boolean successfulInit;
    @JsonProperty
    public ScheduleCompliance scheduleCompliance;

    public ProcessStatusInfo(ProcessStatus s, boolean successfulInit, ScheduleCompliance scheduleCompliance) {
        super(s.processId, s.hostId, s.status, s.lastRun, s.pid, s.timestamp);
        this.successfulInit = successfulInit;
        this.scheduleCompliance = scheduleCompliance;
    }
}
