/*
 * Lets callers wait for a process to stop. waitProcessStopped registers a promise per process id.
 * The status subscription made in the constructor then takes and resolves every promise for that
 * id once a non-running status arrives.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.util.ListMap;

import java.util.List;

class ProcessStopWaiter {
    private final ListMap<String, PromiseImpl<ProcessStatus>> pending = new ListMap<>();
    private final BusAgentManager parent;

    public ProcessStopWaiter(BusAgentManager parent) {
        this.parent = parent;
        parent.subscribeProcessStatus(this::onStatus);
    }

    private void onStatus(ProcessStatus status) {
        List<PromiseImpl<ProcessStatus>> promisesToResolve = null;
        if (!status.status.isRunning()) {
            // synchronize to avoid concurrent access to the pending promises
            synchronized (this) {
                promisesToResolve = pending.getList(status.processId);
                pending.removeList(status.processId);
            }
        }
        // we must not resolve within the synchronized{} block to avoid potential deadlocks
        if (promisesToResolve != null) {
            promisesToResolve.forEach(p -> p.tryResolve(status));
        }
    }

    public Promise<ProcessStatus> waitProcessStopped(String processId) {
        PromiseImpl<ProcessStatus> promise = new PromiseImpl<>();
        synchronized (this) {
            pending.add(processId, promise);
        }

        // The status is checked only after the promise is registered, so a stop that is already
        // recorded resolves at once and a status arriving in between still finds the promise. If
        // the process is running, the promise waits for a later status.
        ProcessStatus status = parent.getProcessStatus(processId);
        if (status != null) {
            onStatus(status);
        }

        return promise;
    }
}
