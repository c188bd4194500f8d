/*
 * Keeps a process-ID to host-ID mapping built from the host and process lists of the environment,
 * and pushes it to listeners. init subscribes to both lists. Each event updates the matching
 * store, then the whole mapping is rebuilt from both stores. It is published as an unmodifiable
 * snapshot only when it differs from the last one. Processes not bound to their host may be moved
 * along the down host's backup chain. addListener hands the current snapshot to a new listener at
 * once.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.cache.EnvCache;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.util.Disposeable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class ProcessMapping {

    private static final Log log = Logging.get(ProcessMapping.class);

    private final Map<String, Host> hosts = new HashMap<>();
    private final Map<String, Process> processes = new HashMap<>();
    private ProcessServer srv;
    /**
     * Starts as an empty map, so listeners added before any event receive an empty mapping.
     */
    private Map<String, String> snapshot = Collections.emptyMap();
    private final List<Consumer<Map<String, String>>> mappingListeners = new ArrayList<>();
    private EnvCache envCache;

    public ProcessMapping(ProcessServer srv) {
        this.srv = srv;
    }

    public ProcessMapping() {
    }

    public void init() {
        envCache = srv.envCache;
        Environment env = srv.getEnvironment();
        env.subscribe(Host.class, getSubscriber(hosts, HostInfo::getId));
        env.subscribe(Process.class, getSubscriber(processes, Process::getId));
    }

    public Disposeable addListener(Consumer<Map<String, String>> listener) {
        mappingListeners.add(listener);
        listener.accept(snapshot);
        // The returned handle removes the listener again.
        return () -> mappingListeners.remove(listener);
    }

    private <T> Subscriber<ListEvent<T>> getSubscriber(Map<String, T> store, Function<T, String> toId) {
        return e -> {
            Map<String, String> mapping = computeChange(e, store, toId);
            if (mapping != null) {
                // Listeners are called outside the synchronized computeChange, with the new
                // unmodifiable snapshot.
                mappingListeners.forEach(c -> c.accept(mapping));
            }
        };
    }

    /**
     * Synchronized so store updates, recomputation and the snapshot swap happen under one lock.
     * SNAPSHOT clears the store first; INSERT and UPDATE put by ID; DELETE removes by ID.
     */
    private synchronized <T> Map<String, String> computeChange(ListEvent<T> e, Map<String, T> store, Function<T, String> toId) {
        if (e.getType() == ListEvent.Type.SNAPSHOT) {
            store.clear();
        }

        if (e.getType() != ListEvent.Type.DELETE) {
            e.elements().forEach(o -> store.put(toId.apply(o), o));
        } else {
            e.elements().forEach(o -> store.remove(toId.apply(o)));
        }

        return compute(hosts, processes);
    }

    /**
     * Builds from the maps passed in but compares against and replaces the shared snapshot;
     * returns null when nothing changed. A value may be null when election fails.
     */
    public Map<String, String> compute(Map<String, Host> hosts, Map<String, Process> processes) {
        Map<String, String> mapping = new HashMap<>();

        for (Process process : processes.values()) {
            String hostId = resolveHostId(process);

            // Bound processes keep their resolved host even when it is down.
            if (!process.bindToHost()) {
                // find a reachable host in the backup hosts list
                hostId = electHost(hostId, new HashSet<>(), hosts::get);
            }

            mapping.put(process.getId(), hostId);
        }

        if (!Objects.equals(mapping, snapshot)) {
            snapshot = Collections.unmodifiableMap(mapping);
            return snapshot;
        }

        return null;
    }

    private String resolveHostId(Process process) {
        // Without an EnvCache the raw host ID is used; otherwise aliases are resolved first.
        if (envCache == null) {
            return process.getHostId();
        }
        return envCache.getHosts().resolveAlias(process.getHostId());
    }

    public Map<String, String> getSnapshot() {
        return snapshot;
    }

    public String getHostFromProcess(String processId) {
        return snapshot.get(processId);
    }

    /**
     * Walks the backup chain recursively. An unknown host ID is returned as is, and an up host
     * returns its own ID. A down host with no backup returns null, and so does revisiting a host.
     * Example: A down with backup B, B down with backup A: touched becomes {A, B}, and the result
     * is null.
     */
    public String electHost(String hostId, Set<String> alreadyTouched, Function<String, Host> hostGetter) {
        alreadyTouched.add(hostId);

        Host host = hostGetter.apply(hostId);
        if (host == null) {
            return hostId;
        }

        String backupHostId = host.getBackupHostId();

        if (!host.isHostDown()) {
            return host.getId();
        }

        if (backupHostId == null) {
            log.error("No backup host set for " + host);
            return null;
        }

        if (alreadyTouched.contains(backupHostId)) {
            log.error("Loop found in backup chain. hostIds involved are: " + alreadyTouched);
            return null;
        }

        return electHost(backupHostId, alreadyTouched, hostGetter);
    }

}
