package com.dorsavia.psrv.sched;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessStatus;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Scheduler view of one process: running state, last status, readiness, dependencies and per-run
 * failure history.
 */
class ProcessState {

    private static final Log log = Logging.get(CronEngine.class);

    PState state;
    Instant instant;
    ProcessStatus lastState;
    Instant ready;
    List<ProcessState> deps;
    final Map<Integer, Instant> failureTimestamps = new HashMap<>();

    final Set<Integer> hasLived = new HashSet<>();
    final long startDelay;

    /**
     * Instants start at Instant.MIN so any real time compares after them. The status is unknown
     * with run -1.
     */
    public ProcessState(String processId, long startDelay) {
        this.state = PState.DOWN;
        this.instant = Instant.MIN;
        this.ready = Instant.MIN;
        this.lastState = new ProcessStatus(processId, null, EProcessStatus.unknown, -1, -1);
        this.startDelay = startDelay;
        this.deps = Collections.emptyList();
    }

    /**
     * Updates the state of the process from a newly received status.
     *
     * @param now            time of the update
     * @param ps             the received process status
     * @param expectedHostId ID of the host supposed to run the process
     * @return true if the status change is to be treated as a failure
     */
    public boolean update(Instant now, ProcessStatus ps, String expectedHostId) {
        // ready is cleared when the process is not up. For the same run it follows `instant`, so a
        // status update alone doesn't make the process look not ready to dependents.
        if (ps.status != EProcessStatus.up) {
            this.ready = Instant.MIN;

        } else if ((ps.lastRun == lastState.lastRun || lastState.status == EProcessStatus.unknown)
                   && ready.isAfter(Instant.MIN)) {
            this.ready = now;
        }

        this.instant = now;
        this.lastState = ps;

        // the process is not supposed to run on this agent
        boolean wrongHost = !Objects.equals(ps.hostId, expectedHostId);
        // A status from another host never counts as running.
        boolean running = ps.status.isRunning() && !wrongHost;
        boolean hasError = ps.status.hasError();

        boolean stoppedNormally = !wrongHost && (ps.status == EProcessStatus.stopped || ps.status == EProcessStatus.down);

        // A failure only counts later if its run id also reported a non-error status (hasLived).
        if (hasError) {
            log.info("Process %s received status [%s]. Registering failure", ps.processId, ps.status);
            registerFailure(ps.lastRun, now);
        } else {
            hasLived.add(ps.lastRun);
        }

        // update the running state of the process and report a failure if any
        if (running != state.isUp()) {
            state = PState.of(running);
            return !stoppedNormally;
        }

        if (state.isDown()) {
            ready = Instant.MIN;
        }

        return hasError;
    }

    public void setDeps(List<ProcessState> deps) {
        this.deps = deps;
    }

    public void updateReady(Instant readyInstant) {
        this.ready = readyInstant;
    }

    /**
     * One timestamp per run id. Repeated errors of a run count once, at the latest time.
     */
    void registerFailure(int runId, Instant now) {
        failureTimestamps.put(runId, now);
    }

    /**
     * Counts failures strictly after `then`.
     */
    long failureCountSince(Instant then) {
        return failureTimestamps
                .entrySet()
                .stream()
                .filter(e -> hasLived.contains(e.getKey()) && then.isBefore(e.getValue()))
                .count();
    }

    /**
     * A dependency is not ready if it is down, or if its ready instant is earlier than its last
     * update (Instant.MIN included).
     */
    public List<String> dependenciesNotReady() {
        return deps.stream()
                   .filter(p -> p.state.isDown() || p.ready.isBefore(p.instant))
                   .map(p -> p.lastState.processId)
                   .collect(Collectors.toList());
    }
}
