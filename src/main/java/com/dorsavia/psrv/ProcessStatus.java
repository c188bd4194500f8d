/*
 * Immutable snapshot of one process's run state on one host, serialised to JSON with Jackson.
 * Snapshots come from an agent RunInfo and are merged to keep the most recent run.
 */
package com.dorsavia.psrv;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;

import java.time.Instant;

public class ProcessStatus {
    @JsonProperty("id")       public final String processId;
    @JsonProperty("hostId")   public final String hostId;
    @JsonDeserialize(using = EProcessStatus.D.class) public final EProcessStatus status;

    /**
     * The run id, taken from RunInfo.id.
     */
    public final int lastRun;


    public final int pid;
    /**
     * Epoch milliseconds; 0 means unknown.
     */
    public final long timestamp;

    public ProcessStatus(String processId, String hostId, EProcessStatus state, int lastRun, int pid) {
        this(processId, hostId, state, lastRun, pid, 0L);
    }

    public ProcessStatus(String processId, String hostId, EProcessStatus state, int lastRun, int pid, long timestamp) {
        this.processId = processId;
        this.hostId = hostId;
        this.status = state;
        this.lastRun = lastRun;
        this.pid = pid;
        this.timestamp = timestamp;
    }

    public static ProcessStatus fromRunInfo(RunInfo r) {
        // no start or stop time: epoch (0) means "unknown"
        Instant timestamp = Instant.EPOCH;
        // The stop time overrides the start time: a run that has both gets its stop time, and one
        // with neither keeps 0.
        if (r.start!=null) timestamp = r.start.toInstant();
        if (r.stop!=null) timestamp = r.stop.toInstant();

        return new ProcessStatus(r.processId, r.hostId, r.status, r.id, r.pid, timestamp.toEpochMilli());
    }

    /**
     * When this run is running or the other is not starting, the higher or equal lastRun wins, and
     * a winner with no timestamp keeps this one's. For example, this {lastRun 5, ts 1000} merged
     * with other {lastRun 5, ts 0} gives other's fields with ts 1000. A stopped run followed by a
     * starting one takes the other unconditionally.
     */
    public ProcessStatus mergeLastRun( ProcessStatus other ) {
        if (status.isRunning() || other.status!=EProcessStatus.starting) {
            if (other.lastRun>=lastRun) {
                if (other.timestamp<=0 && timestamp>0) {
                    return new ProcessStatus(other.processId, other.hostId, other.status, other.lastRun, other.pid, timestamp);
                } else {
                    return other;
                }
            }
            return this;
        } else {
            return other;
        }
    }

    @Override public String toString() {
        return processId + " on " + hostId + ": pid=" + pid + " lastRun=" + lastRun + " status=" + status;
    }

    /**
     * Returns null for 0, which fromRunInfo produces when the run has neither a start nor a stop
     * time.
     */
    @JsonIgnore public Instant getInstant() {
        return timestamp==0 ? null : Instant.ofEpochMilli(timestamp);
    }
}
