package com.dorsavia.psrv.agent;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.util.Disposeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * Keeps the latest status per process id and forwards every change to subscribed listeners;
 * listeners are always called after the status lock is released, except during the replay in
 * subscribeProcessStatus.
 */
public class ProcessStatusDispatcher {

    private static final Log log = Logging.get(ProcessStatusDispatcher.class);

    private final Map<String, ProcessStatus> statusMap = new HashMap<>();
    private final List<ProcessStatusListener> listeners = new ArrayList<>();
    private final ReadWriteLock statusLock = new ReentrantReadWriteLock();
    private final Lock statusReadLock = statusLock.readLock();
    private final Lock statusWriteLock = statusLock.writeLock();

    /**
     * The listener is added before the replay, so a status published in between can reach it
     * twice: once live and once replayed.
     */
    public Disposeable subscribeProcessStatus(ProcessStatusListener listener) {
        // add listener to internal list
        synchronized (listeners) {
            listeners.add(listener);
        }

        // propagate all collected statuses to the listener
        statusReadLock.lock();
        try {
            statusMap.values().forEach(s -> fire(listener, s));
        } finally {
            statusReadLock.unlock();
        }

        // return disposer that will remove listener from internal list
        return () -> {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        };
    }

    // fires to all registered listeners
    private void fire(ProcessStatus status) {
        log.debug("Published process status: %s", status);

        // synchronize and copy list to avoid concurrent modification
        final ArrayList<ProcessStatusListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        // fire
        list.forEach(c -> fire(c, status));
    }

    // will fire to single listener
    private void fire(ProcessStatusListener listener, ProcessStatus s) {
        try {
            listener.onStatus(s);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Returns null for a process id never reported.
     */
    public ProcessStatus getStatus(String processId) {
        statusReadLock.lock();
        try {
            return statusMap.get(processId);
        } finally {
            statusReadLock.unlock();
        }
    }

    // to mark processes running on given hostId as lost
    public void declareProcessesLost(String hostId) {
        List<ProcessStatus> changed = new ArrayList<>();

        statusWriteLock.lock();
        try {
            statusMap.replaceAll((processId, ps) -> {
                // if the process is on the given host and in running status, its status becomes "unknown"
                if (Objects.equals(hostId, ps.hostId) && ps.status.isRunning()) {
                    ProcessStatus processStatus = new ProcessStatus(processId, hostId, EProcessStatus.unknown,
                            ps.lastRun, ps.pid);
                    changed.add(processStatus);
                    return processStatus;
                }
                return ps;
            });
        } finally {
            statusWriteLock.unlock();
        }

        // we must not fire from the write lock otherwise deadlock may happen
        changed.forEach(this::fire);
    }

    /**
     * Publishes the merged value stored in the map, not ps itself; with no previous entry the two
     * are the same.
     */
    public void updateStatus(ProcessStatus ps) {
        ProcessStatus toPublish;
        statusWriteLock.lock();
        try {
            toPublish = statusMap.merge(ps.processId, ps, ProcessStatus::mergeLastRun);
        } finally {
            statusWriteLock.unlock();
        }

        // we must not fire from the write lock otherwise deadlock may happen
        fire(toPublish);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public Collection<ProcessStatus> values() {
        statusReadLock.lock();
        try {
            return new ArrayList<>(statusMap.values());
        } finally {
            statusReadLock.unlock();
        }
    }

    /**
     * An absent id does nothing; if supplier returns null the entry is removed and nothing is
     * published.
     */
    public void replaceIfPresent(String processId, Function<ProcessStatus, ProcessStatus> supplier) {
        ProcessStatus newStatus;
        statusWriteLock.lock();
        try {
            newStatus = statusMap.computeIfPresent(processId, (__, ps) -> supplier.apply(ps));
        } finally {
            statusWriteLock.unlock();
        }

        // we must not fire from the write lock otherwise deadlock may happen
        if (newStatus != null) {
            fire(newStatus);
        }
    }
}
