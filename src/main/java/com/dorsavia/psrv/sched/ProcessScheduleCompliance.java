/*
 * A JSON-bound pair of a process ID, written as "id", and its schedule compliance, read with
 * ScheduleCompliance.D.
 */
package com.dorsavia.psrv.sched;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ProcessScheduleCompliance {

    @JsonProperty("id")
    public final String processId;

    @JsonDeserialize(using = ScheduleCompliance.D.class)
    public final ScheduleCompliance compliance;

    public ProcessScheduleCompliance(String processId, ScheduleCompliance compliance) {
        this.processId = processId;
        this.compliance = compliance;
    }
}
