/*
 * Exposes HTTP endpoints that start, stop, configure, inspect and monitor the server's managed
 * processes. Start and stop requests all go through startOrStopProcess. It checks access, orders
 * starts by dependency, sends each action to the agent manager, can poll until each process
 * reaches the wanted state, and then attaches the event server's current status. Configuration
 * changes run the environment mutation inside an env.gt() commit, so the files changed in each
 * process directory are recorded together with a message. The environment, event server and
 * monitoring tree are read once from the server in the constructor and shared by every endpoint.
 * Many mutating endpoints are synchronized on the handler instance, so those run one at a time.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.fmk2.util.StackUtil;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.agent.LauncherBuilder;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.DuplicateProcess;
import com.dorsavia.psrv.api.EnableDisableProcesses;
import com.dorsavia.psrv.api.MergeProcesses;
import com.dorsavia.psrv.api.StartStopProcesses;
import com.dorsavia.psrv.api.StartStopResult;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.mon.MonitorTree;
import com.dorsavia.psrv.mon.PrtgHttpResponse;
import com.dorsavia.psrv.mon.TreeContainer;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.psrv.repo.fs.EnvInstanceResolver;
import com.dorsavia.psrv.repo.fs.FSProcess;
import com.dorsavia.psrv.repo.impl.AbstractEnvironment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.sched.CronManager;
import com.dorsavia.psrv.sched.ProcessScheduleCompliance;
import com.dorsavia.psrv.sched.ScheduleCompliance;
import com.dorsavia.psrv.util.JavaLauncher;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.LoggingUtil;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.process.ProcessDependencySort;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.TimeProvider;

import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.LoginNotRequired;
import flak.login.WithAnyPermission;
import flak.login.WithPermission;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Each public method is an HTTP route, and its permission annotation gates access before the body
 * runs.
 */
public class ProcessHandler extends AbstractHandler {
    private final static Log log = Logging.get(ProcessHandler.class);
    /**
     * One shared map instance is returned by the deprecated bulk endpoints on every call, whatever
     * the outcome of the work they started.
     */
    private static final Map<String, Object> SUCCESS = Maps.mapify("success", true);

    public ProcessHandler(ProcessServer srv) {
        super(srv);
        // The cast is needed for gt(), createInstanceResolver and the other environment calls used
        // below. Construction fails with ClassCastException if the server's environment is of
        // another type.
        env = (AbstractEnvironment) srv.getEnvironment();
        evt = srv.getEventServer();
        tree = srv.getMonitoringTree();
    }


    private final AbstractEnvironment env;
    private final EventServer evt;
    private final MonitorTree tree;


    /**
     * Kills the client (NOT the server) associated with this process
     *
     * @return nothing
     */
    @Route("/api/killClient/:processId")
    @Post
    @WithPermission("START_STOP")
    public String killClient(String processId) {
        // Access is checked before anything else, and the client's thread dump is logged while it
        // is still connected, before the kill.
        checkProcessAccess(processId);
        logThreadDump(Collections.singletonList(processId));
        ((ServerIbusLink) srv.getContext().getLink()).killClient(processId);
        // The route returns an empty body.
        return "";
    }


    @Route("/api/env/process/:processId/agent/start")
    @Post
    @JSON
    @WithPermission("START_STOP")
    public StartStopResult startProcess(String processId) {
        // Wraps the single id in a request, so one process gets the same dependency sorting, error
        // capture and status reporting as a batch.
        return startOrStopProcess(new StartStopProcesses(StartStopProcesses.Action.START, processId));
    }

    /**
     * Each id gets its own try block, so a failed dump is logged and the remaining ids are still
     * dumped. The caller's stop then goes ahead regardless.
     */
    private void logThreadDump(Collection<String> id) {
        ServerIbusLink link = (ServerIbusLink) srv.getContext().getLink();
        id.forEach(process -> {
            try {
                link.logThreadDump(process);
            } catch (Exception e) {
                log.error("Error while dumping thread for process %s", process);
            }
        });
    }

    @Route("/api/env/process/startStop")
    @Post
    @JSON
    @WithPermission("START_STOP")
    public StartStopResult startOrStopProcess(StartStopProcesses req) {
        // With the all flag, the id list is replaced by the agent manager's processes. The boolean
        // passed is true only for STOP. Any ids sent in the request are ignored.
        if (req.all) {
            checkProcessAccess("ALL_PROCESSES");
            final boolean running = req.action == StartStopProcesses.Action.STOP;
            req.processIds = srv.getAgentManager().getAllProcesses(running).stream().map(com.dorsavia.psrv.repo.Process::getId).collect(Collectors.toList());
        }
        // Access is checked for every id before any start or stop is issued.
        for (String processId : req.processIds) {
            checkProcessAccess(processId);
        }

        // Thread dumps are taken only for stops, and before the stop, so they capture each process
        // while it still runs.
        if (req.action == StartStopProcesses.Action.STOP)
            logThreadDump(req.processIds);

        StartStopResult all = new StartStopResult();
        all.ids = new HashMap<>();
        Collection<String> eventuallySortedProcessIds;
        // Starts are ordered by ProcessDependencySort over the Process objects resolved from the
        // environment, then mapped back to ids. Stops keep the request order.
        if (req.action == StartStopProcesses.Action.START)
            eventuallySortedProcessIds = ProcessDependencySort.sorted(srv, req
                    .processIds.stream()
                    .map(env::getProcess)
                    .collect(Collectors.toList())).stream()
                    .map(com.dorsavia.psrv.repo.Process::getId)
                    .collect(Collectors.toList());
        else
            eventuallySortedProcessIds = req.processIds;
        // The exclusion runs after sorting and after the access checks. Example: ids [a, b, c]
        // with except [b] act on a and c only, and b gets no entry in the result.
        if (req.except != null && !req.except.isEmpty()) {
            eventuallySortedProcessIds = eventuallySortedProcessIds.stream().filter(id -> !req.except.contains(id)).collect(Collectors.toList());
        }
        // The result entry is registered before the attempt, so an id whose start or stop throws
        // still appears, carrying its error.
        for (String processId : eventuallySortedProcessIds) {
            StartStopResult.ProcessStartStopResult res = new StartStopResult.ProcessStartStopResult();
            res.id = processId;
            all.ids.put(processId, res);
            try {
                // Starting is asynchronous. success = true here means the start was issued, not
                // that the process is up. When it completes, the monitoring tree's
                // acknowledgements for the process are cleared; a warning is logged if it takes
                // over a minute; a failure is only logged.
                if (req.action == StartStopProcesses.Action.START)
                    srv.getAgentManager().startProcess(processId)
                            .thenRun(() -> tree.removeAcknowledgementsForProcess(processId))
                            .warnAfter(1, TimeUnit.MINUTES, log, "Process still not started after 1min: " + processId)
                            .fail(log::error);
                else {
                    // The manual stop is registered with the cron manager, when one exists, before
                    // stopping.
                    srv.getCronManager().ifPresent(c -> c.registerManualStop(processId));
                    srv.getAgentManager().stopProcess(processId);
                }
                res.success = true;

            } catch (Throwable ex) {
                log.error(ex, ex);
                res.error = ex.toString();
                res.stackTrace = StackUtil.getStackTrace(ex);
                all.errorCount++;
            }
        }
        // Waiting happens only when requested and when every id was issued without error. maxWait
        // is parsed as a duration, and aborted receives the ids that did not reach the target
        // state in time.
        if (req.wait && all.errorCount == 0) {
            long timeout = ParseUtils.parseDuration(req.maxWait);
            if (req.action == StartStopProcesses.Action.START)
                all.aborted = waitForStatus(eventuallySortedProcessIds, timeout, evt::isProcessSuccessfulInit, "up");
            else
                all.aborted = waitForStatus(eventuallySortedProcessIds, timeout, id -> evt.getProcessStatus(id) == null || !evt.getProcessStatus(id).status.isRunning(), "stopped");
        }
        // Every acted-on id gets the status the event server holds at return time, whether or not
        // the call waited.
        for (String id : eventuallySortedProcessIds) {
            addProcessStatus(id, all.ids.get(id));
        }
        return all;
    }

    /**
     * When the event server has no status, a properties object whose status is an empty string is
     * attached instead, so res.status is never null.
     */
    private void addProcessStatus(String processId, StartStopResult.ProcessStartStopResult res) {
        ProcessStatus ps = evt.getProcessStatus(processId);
        if (ps != null)
            res.status = ps;
        else
            res.status = PropertiesUtils.create("status", "");
    }


    @Route("/api/env/process/:processId/agent/stop")
    @JSON
    @Post
    @WithPermission("START_STOP")
    public StartStopResult stopProcess(String processId) {
        // Single-id stop, with the same flow as startProcess but using the STOP action.
        return startOrStopProcess(new StartStopProcesses(StartStopProcesses.Action.STOP, processId));
    }


    @SuppressWarnings("SameReturnValue")
    @Route("/api/agent/process/stopAll")
    @JSON
    @Post
    @WithPermission("START_STOP")
    @Deprecated
    public Map<String, Object> stopAllProcesses() {
        // Unlike startOrStopProcess, this checks only the ALL_PROCESSES access, takes no thread
        // dumps and returns no per-process result. Cron manual-stop-all is registered before the
        // stop is handed to a notification activity.
        checkProcessAccess("ALL_PROCESSES");
        srv.getCronManager().ifPresent(CronManager::registerManualStopAll);
        srv.notif.start("Stopping all processes", act -> srv.getAgentManager().stopAllProcesses(act));
        return SUCCESS;
    }


    @SuppressWarnings("SameReturnValue")
    @Route("/api/agent/process/startAll")
    @JSON
    @Post
    @WithPermission("START_STOP")
    @Deprecated
    public Map<String, Object> startAllProcesses() {
        checkProcessAccess("ALL_PROCESSES");
        // The agent manager receives the started notification activity. No dependency sorting
        // happens in this handler.
        srv.getAgentManager().startAllProcesses(srv.notif.start("Starting all processes"));
        return SUCCESS;
    }

    @Route("/api/processes/start")
    @JSON
    @Post
    @WithPermission("START_STOP")
    public StartStopResult startSelectedProcesses(List<String> processIds) {
        // Same as startProcess but for a posted list of ids.
        return startOrStopProcess(new StartStopProcesses(StartStopProcesses.Action.START, processIds));
    }

    @Route("/api/processes/stop")
    @JSON
    @Post
    @WithPermission("START_STOP")
    public StartStopResult stopSelectedProcesses(List<String> processIds) {
        // Same as stopProcess but for a posted list of ids.
        return startOrStopProcess(new StartStopProcesses(StartStopProcesses.Action.STOP, processIds));
    }


    /**
     * Describes one classpath entry. Dependency jars fill every field, while extra libraries fill
     * only name (the path text) and bytes.
     */
    public static class JarInfo {
        public String org;
        public String name;
        public String version;
        public long bytes;

        /**
         * The size comes from the jar found in the local Ivy cache for this dependency.
         * File.length gives 0 for a file that does not exist.
         */
        public static JarInfo from(Dependency d, ProcessServer srv) {
            JarInfo i = new JarInfo();
            i.org = d.getOrg();
            i.name = d.getName();
            i.version = d.getRevision();
            Path jar = srv.modResolver.findJarInLocalIvy(d, false);
            i.bytes = jar.toFile().length();
            return i;
        }
    }


    @Route("/api/env/process/:processId/computeClassPath")
    @JSON
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public List<JarInfo> computeClassPath(String processId) {
        // Runs inside a named notification activity, which is also passed to the launcher builder.
        // The result lists the launcher's dependencies in order, followed by the extra libraries
        // when the process includes them.
        return srv.notif.function("Computing classpath of " + processId, act -> {
            com.dorsavia.psrv.repo.Process ps = env.getProcess(processId);
            JavaLauncher launcher = LauncherBuilder.createLauncher(ps, ps.getJdkVersion(env), null, srv, act, null, null, null, null);
            ArrayList<JarInfo> res = launcher.getDeps().stream().map(d -> JarInfo.from(d, srv)).collect(Collectors.toCollection(ArrayList::new));
            // Extra libraries are appended only when the process opts in, each entry named by its
            // path text.
            if (ps.includeExtraLibs())
                for (Path path : srv.extraLibMgr.getContent()) {
                    JarInfo i = new JarInfo();
                    i.name = path.toString();
                    i.bytes = path.toFile().length();
                    res.add(i);
                }
            return res;
        });
    }

    /**
     * Update the process specified by its ID using the JSON posted content as a config structure to perform the update.
     *
     * @param processId The unique ID of the process to update.
     * @return The updated process object.
     * @throws Exception If an error occurs when parsing the posted JSON.
     */
    @Route("/api/env/process/:processId")
    @WithPermission("CONFIGURE")
    @Post
    @JSON
    synchronized public com.dorsavia.psrv.repo.Process updateProcess(String processId)
            throws Exception {
        // Unknown entries in the posted JSON are ignored while it is read against the process
        // schema.
        Config cfg = readPostConfig(S.Process._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.IGNORE);
        return doUpdateProcess(processId, cfg);
    }

    /**
     * Not synchronized on its own, unlike updateProcess, which calls it. The update runs inside a
     * commit of the process directory. A process left disabled by the update is then stopped if it
     * is running, after the commit.
     */
    public com.dorsavia.psrv.repo.Process doUpdateProcess(String processId, Config cfg) {
        com.dorsavia.psrv.repo.Process ps = env.getProcess(processId);
        ps = env.gt().commitDir(ps.getDir(), () -> env.updateProcess(processId, cfg), "Update process %s", processId);
        if (!ps.isEnabled()) {
            srv.getAgentManager().stopProcessIfRunning(processId);
        }
        return ps;
    }

    @Route("/api/env/process/:processId/enable")
    @WithPermission("CONFIGURE")
    @Post
    @JSON
    public com.dorsavia.psrv.repo.Process enableProcess(String processId) {
        // Enabling goes through the shared private helper, with a per-process commit message.
        return setProcessEnabled(processId, true, "Enable process " + processId);
    }

    @Route("/api/env/process/:processId/disable")
    @WithPermission("CONFIGURE")
    @Post
    @JSON
    public com.dorsavia.psrv.repo.Process disableProcess(String processId) {
        // Disabling commits the flag only. Unlike doUpdateProcess, it does not stop a running
        // process.
        return setProcessEnabled(processId, false, "Disable process " + processId);
    }

    @Route("/api/env/setProcessesEnabled")
    @WithPermission("CONFIGURE")
    @Post
    @JSON
    synchronized public Collection<String> setProcessesEnabled(EnableDisableProcesses req) {
        // With the all flag, the ids are a new set of every non-plugin process. Otherwise the
        // request's own collection is used, and the removeAll below changes it in place.
        Collection<String> processIds = req.all
                ? srv.streamProcesses()
                .map(RichProcess::getProcess)
                .filter(p -> !p.getType().isPlugin())
                .map(com.dorsavia.psrv.repo.Process::getId)
                .collect(Collectors.toSet())
                : req.processIds;
        if (req.except != null) {
            processIds.removeAll(req.except);
        }
        // All changes share one transaction. Only directories of processes whose flag actually
        // changes are added, yet the commit message and the return value list every requested id,
        // including those already in the target state.
        GitTransaction trx = env.gt().trx();
        for (String id : processIds) {
            com.dorsavia.psrv.repo.Process ps = srv.getProcess(id).getProcess();
            if (ps.isEnabled() != req.enabled) {
                trx.addDir(ps.getDir());
                env.setProcessEnabled(id, req.enabled);
            }
        }
        trx.commit("%s processes %s", req.enabled ? "Enable" : "Disable", processIds);
        return processIds;
    }

    /**
     * Re-reads the process after the commit, so the caller gets the environment's updated object.
     */
    synchronized private com.dorsavia.psrv.repo.Process setProcessEnabled(String id, boolean enabled, String msg) {
        env.gt().commitDir(env.getProcess(id).getDir(), () -> env.setProcessEnabled(id, enabled), msg);
        return env.getProcess(id);
    }


    @Post
    @JSON
    @WithPermission("CONFIGURE")
    @Route("/api/env/process/:processId/host/:hostId")
    synchronized public com.dorsavia.psrv.repo.Process updateHost(String processId, String hostId) {
        log.info("Moving process %s to host %s", processId, hostId);
        // The changes are made on a copy, which is saved and announced through fireUpdate; that
        // copy is what the route returns. The port is re-chosen for the target host starting from
        // the current one. Example: if 8080 is taken on the new host, another port comes back, a
        // warning is logged and the copy takes the new port.
        FSProcess ps = (FSProcess) env.getProcess(processId).copy();
        env.gt().commitDir(ps.getDir(), () -> {
            int newPort = env.getAvailablePort(processId, hostId, ps.getPort());
            if (newPort != ps.getPort())
                log.warn("Forced new port %d on process %s because port %d already used on host %s or outside port range",
                        newPort,
                        processId,
                        ps.getPort(),
                        hostId
                );
            ps.setPort(newPort);
            ps.setHostId(hostId);
            ps.save();
            env.fireUpdate(com.dorsavia.psrv.repo.Process.class, ps);
        }, "Move process %s to host %s", processId, hostId);
        return ps;
    }

    /**
     * Create a process configuration as specified by the posted JSON structure.
     *
     * @return the created process.
     * @throws Exception if an error occurs when parsing the posted JSON.
     */
    @Post
    @JSON
    @WithPermission("INSTALL")
    @Route("/api/env/process")
    synchronized public com.dorsavia.psrv.repo.Process createProcess()
            throws Exception {
        // The process is created inside the commit callback, and its directory is added
        // afterwards, so the newly written files become part of the commit.
        Config cfg = readPostConfig(S.Process._SCHEMA, true);
        return env.gt().commit(trx -> {
            com.dorsavia.psrv.repo.Process ps = env.createProcess(cfg);
            trx.addDir(ps.getDir());
            return ps;
        }, "Create new process");
    }

    @WithPermission("INSTALL")
    @Route("/api/env/process/:processId")
    @flak.annotations.Delete
    @JSON
    synchronized public void deleteProcess(String id) {
        // Only duplicated processes and super processes may be deleted here; any other kind is
        // rejected before any change is made.
        FSProcess ps = (FSProcess) env.getProcess(id);
        boolean isSuper = ps.getType() == ProcessType.SUPER_PROCESS;
        if (!ps.isDuplicated() && !isSuper)
            throw new IllegalStateException("Only duplicated and super processes can be directly deleted");
        // Inside one transaction, the process is stopped if it is running and its directory and
        // module-instance directories are added before deletion, so all removed files are
        // committed together.
        env.gt().trx().run(trx -> {
            trx.addDir(ps.getDir());
            srv.getAgentManager().stopProcessIfRunning(id);
            env.getModuleInstances(ps.getId(), true, true).forEach(m -> trx.addDir(m.getDir()));
            env.deleteProcess(trx, ps, true);
            // For a super process, every process that names it as super gets SUPER_ID removed from
            // a cloned config and is updated, and its directory joins the same commit.
            if (isSuper)
                env.streamProcesses()
                        .filter(p -> id.equals(p.getSuperId()))
                        .forEach(p -> {
                            trx.addDir(p.getDir());
                            Config cfg = p.asConfig().clone();
                            S.Process.SUPER_ID.remove(cfg);
                            p.update(cfg);
                            env.fireUpdate(com.dorsavia.psrv.repo.Process.class, p);
                        });
            trx.commit("Delete process " + id);
        });
    }

    @WithPermission("INSTALL")
    @Route("/api/env/process/:processId/duplicate")
    @Post
    @JSON
    synchronized public com.dorsavia.psrv.repo.Process duplicateProcess(String id, DuplicateProcess r) {
        // The resolver is created before the transaction. When no install properties are posted,
        // null is passed through to the duplication.
        EnvInstanceResolver resolver = env.createInstanceResolver();
        return env.gt()
                .trx()
                .exec(trx -> {
                    Config installProps = r.installProps == null ? null : Configs.fromMap(r.installProps);
                    com.dorsavia.psrv.repo.Process newProcess =
                            env.duplicateProcess(trx, env.getProcess(id), r.newId, r.disabled, resolver, installProps);
                    trx.addDir(newProcess.getDir());
                    String newId = newProcess.getId();
                    // Model directories whose container is the new process are added to the
                    // transaction, so the duplicated models are committed together with the
                    // process.
                    env.streamModels()
                            .filter(i -> newId.equals(i.getContainerId()))
                            .forEach(m -> trx.addDir(m.getDir()));
                    trx.commit("Duplicate process %s => %s (%s)", id, newId, r.disabled ? "disabled" : "enabled");
                    return newProcess;
                });
    }


    /**
     * Read and return the processes as a JSON array.
     *
     * @return the processes as a JSON array.
     */
    @Route("/api/env/process")
    @JSON
    public Collection<com.dorsavia.psrv.repo.Process> getProcesses()
            throws Exception {
        // Returns the environment's collection as-is.
        return env.getProcesses();
    }

    @Route("/api/listGUIs")
    @JSON
    public List<Map<String, Object>> listGUIs() throws Exception {
        // The process monitor adds snapshot maps through the callback and is handed the latch. The
        // request fails with a RuntimeException if the latch does not reach zero within 5 seconds.
        final CountDownLatch latch = new CountDownLatch(1);
        ArrayList<Map<String, Object>> res = new ArrayList<>();
        srv.getProcessMonitor().sendResourceSnapshot(res::add, latch);
        if (!latch.await(5, TimeUnit.SECONDS))
            throw new RuntimeException("Timeout");
        return res;
    }

    /**
     * Read and return the process with the given ID.
     *
     * @return the process.
     */
    @Route("/api/env/process/:processId")
    @JSON
    public com.dorsavia.psrv.repo.Process getProcess(String id)
            throws Exception {
        return env.getProcess(id);
    }


    @Route("/api/env/process/:processId/status")
    @JSON
    public ProcessStatusInfo getProcessStatus(String id) {
        // Missing status or schedule compliance is replaced by an unknown placeholder, so callers
        // always get both. A missing status uses -1 for both numeric values.
        ProcessStatus processStatus = evt.getProcessStatus(id);
        ProcessScheduleCompliance scheduleCompliance = evt.getScheduleCompliance(id);
        if (processStatus == null)
            processStatus = new ProcessStatus(id, null, EProcessStatus.unknown, -1, -1);
        if (scheduleCompliance == null)
            scheduleCompliance = new ProcessScheduleCompliance(id, ScheduleCompliance.unknown);
        boolean successfulInit = evt.isProcessSuccessfulInit(id);

        return new ProcessStatusInfo(processStatus, successfulInit, scheduleCompliance.compliance);
    }

    /**
     * Works on a copy, so the caller's collection is left alone and satisfied ids can be removed.
     * All ids share one deadline and are checked in order, each polled once per second. Example:
     * with a 10 s timeout, if the first id needs 8 s, the second has only 2 s left. An id reached
     * after the deadline is never tested and stays in the result.
     */
    private Collection<String> waitForStatus(Collection<String> processIds, long timeout, Predicate<String> predicate, String expectedStatus) {
        processIds = new ArrayList<>(processIds);
        TimeProvider time = srv.opt.getTimeProvider();
        final long stop = time.currentTimeMillis() + timeout;
        final Iterator<String> it = processIds.iterator();
        while (it.hasNext()) {
            final String id = it.next();
            while (time.currentTimeMillis() < stop) {
                if (predicate.test(id)) {
                    it.remove();
                    break;
                }
                log.info("Waiting for %s to be %s", id, expectedStatus);
                try {
                    time.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait for the current id only, and the loop moves on to
                    // the next id.
                    break;
                }

            }
        }
        if (!processIds.isEmpty())
            log.warn("Stopped waiting for " + processIds);
        // Returns the ids that never met the predicate; an empty list means all reached the
        // expected state.
        return processIds;
    }

    @Route("/api/monitor/processStatus")
    @JSON
    @LoginNotRequired
    public ProcessStatusSummary getProcessStatus() {
        // Needs no login. It covers only host-bound processes the environment reports as enabled,
        // each reported through the per-id status method with its unknown fallbacks.
        ProcessStatusSummary s = new ProcessStatusSummary();
        env.streamProcesses()
                .filter(p -> p.getType().isHostBound())
                .filter(env::isProcessEnabled)
                .forEach(
                        p ->
                                s.processes.put(
                                        p.getId(),
                                        getProcessStatus(p.getId())
                                )
                );
        return s;
    }

    /**
     * Response wrapper that maps each process id to its status info.
     */
    public static class ProcessStatusSummary {
        public Map<String, ProcessStatusInfo> processes = new HashMap<>();
    }


    @Route("/api/env/process/:processId/schema")
    @JSON
    public Schema getExtraSchema(String id) {
        // Delegates directly to the environment's extra-schema lookup.
        return env.getProcessExtraSchema(id);
    }


    @Route("/api/env/process/:processId/extraProperties")
    @JSON
    public Config getExtraProperties(String id) {
        return env.getProcess(id).getExtraProperties();
    }

    @Route("/api/env/process/:processId/extraProperties")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public synchronized Config setExtraProperties(String id) throws Exception {
        // The posted config is read without a schema and stored inside a commit of the process
        // directory. The posted config is returned as-is.
        Config cfg = readPostConfig(null, false);
        final com.dorsavia.psrv.repo.Process process = env.getProcess(id);
        env.gt().commitDir(process.getDir(), () -> {
            process.setExtraProperties(cfg);
            return null;
        }, "Update extra properties of process %s", process);
        return cfg;
    }

    @Route("/api/env/process/:processId/environmentVariables")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public synchronized com.dorsavia.psrv.repo.Process setEnvVars(String id, Map<String, String> vars) {
        final com.dorsavia.psrv.repo.Process process = env.getProcess(id);
        // Stores the posted map inside a commit of the process directory and returns the process
        // object.
        return env.gt().commitDir(process.getDir(), () -> {
            process.setEnvironmentVars(vars);
            return process;
        }, "Update environment variables of process %s", process);
    }

    @Route("/api/env/process/:processId/environmentVariables")
    @JSON
    public Map<String, String> getEnvVars(String id) {
        return env.getProcess(id).getEnvironmentVars();
    }


    /**
     * Read and return the dependencies of a process as a JSON array.
     *
     * @return the process dependencies as a JSON array.
     */
    @Route("/api/env/process/:processId/deps")
    @JSON
    public Collection<Dependency> getDeps(String id) {
        return env.getProcess(id).getDependencies();
    }


    /**
     * Replace the dependencies of the process specified by its ID with the posted JSON list.
     *
     * @param id The unique ID of the process to update.
     * @return The new dependencies.
     * @throws Exception If an error occurs when parsing the posted JSON.
     */
    @Route("/api/env/process/:processId/deps")
    @JSON
    @WithPermission("CONFIGURE")
    @Post
    synchronized public List<Dependency> setDeps(String id, Request req)
            throws Exception {
        // Each posted JSON object is wrapped as a config and then as a dependency. The update runs
        // inside a directory commit with its own notification activity, and the parsed list is
        // returned.
        List<Dependency> deps = Json.readListMap(req).stream()
                .map(PtyConfig::new)
                .map(CfgDependency::new)
                .collect(Collectors.toList());
        FSProcess ps = (FSProcess) env.getProcess(id);
        env.gt().commitDir(ps.getDir(), () -> env.updateProcessDeps(id, deps, srv.notif.start("Updating dependencies of process %s", id)), "Update deps of process %s", id);
        return deps;
    }

    @Post
    @JSON
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    @Route("/api/env/process/:processId/debugLoggers")
    @Deprecated
    synchronized public Map<String, String> setLogLevelsOld(String id)
            throws Exception {
        // Deprecated route that delegates to setLogLevels, which checks access again.
        checkProcessAccess(id);
        return setLogLevels(id);
    }

    @Post
    @JSON
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    @Route("/api/env/process/:processId/logLevels")
    synchronized public Map<String, String> setLogLevels(String id)
            throws Exception {
        checkProcessAccess(id);
        // The posted config is flattened to a logger-to-level string map. That map is both stored
        // and returned.
        Map<String, String> cfg = readPostConfig(null, false).toStringMap();
        setLogLevels(env.getProcess(id), cfg);
        return cfg;
    }

    /**
     * Whether the stored levels were empty is captured before the update. After the commit,
     * logging.properties is pushed to a running process only when the new or the old levels are
     * non-empty. Example: clearing levels that were already empty sends nothing, while clearing
     * non-empty levels sends the rendered empty set.
     */
    synchronized private void setLogLevels(com.dorsavia.psrv.repo.Process ps, Map<String, String> cfg) {
        String id = ps.getId();
        checkProcessAccess(id);
        boolean wasEmpty = ps.getLogLevels().isEmpty();
        env.gt().commitDir(ps.getDir(), () -> {
            ps.setLogLevels(cfg);
            env.fireUpdate(com.dorsavia.psrv.repo.Process.class, ps);
        }, "Update loggers of process %s", id);

        if ((!cfg.isEmpty() || !wasEmpty) && srv.getAgentManager().isRunning(ps)) {
            srv.notif.run(
                    "Sending logging.properties to process " + id,
                    () -> srv.getAgentManager().getAgentForProcess(id).uploadProcessFile(id, "logging.properties", LoggingUtil.toLoggingProperties(ps.getLogLevels()))
            );
        }
    }

    @Post
    @JSON
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    @Route("/api/env/process/:processId/addLoggers")
    synchronized public void addLoggers(Query q, String processId) {
        // Loggers come from the comma-style loggers query parameter, and the level defaults to
        // DEBUG. An absent parameter adds nothing but still goes through setLogLevels, which
        // checks access.
        FSProcess ps = (FSProcess) env.getProcess(processId);
        Map<String, String> cfg = ps.getLogLevels().getLevels();
        String[] loggers = ParseUtils.splitParams(q.get("loggers", ""));
        String level = q.get("level", "DEBUG");
        for (String logger : loggers) cfg.put(logger, level);
        setLogLevels(ps, cfg);
    }

    @Post
    @JSON
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    @Route("/api/env/process/:processId/removeLoggers")
    synchronized public void removeLoggers(Query q, String processId) {
        checkProcessAccess(processId);
        FSProcess ps = (FSProcess) env.getProcess(processId);
        Map<String, String> cfg = ps.getLogLevels().getLevels();
        // Each listed logger is removed from the current levels before the result is stored and
        // pushed.
        for (String logger : ParseUtils.splitParams(q.get("loggers", ""))) cfg.remove(logger);
        setLogLevels(ps, cfg);
    }

    /**
     * Make a thread dump
     *
     * @return an empty string
     */
    @Post
    @Route("/api/agent/process/threadDump/:processId")
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public String threadDump(String id) {
        // Asks the agent manager for a thread dump, then logs one through the bus link as well.
        checkProcessAccess(id);
        srv.getAgentManager().dumpThreads(id, false);
        ServerIbusLink link = (ServerIbusLink) srv.getContext().getLink();
        link.logThreadDump(id);
        return "";
    }


    /**
     * Get thread dump of server-side processes
     */
    @Post
    @Route("/api/psrv/threadDump")
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public void threadDumpPsrv() {
        // The dump is made by the server's own bus link, with no process id involved.
        ServerIbusLink link = (ServerIbusLink) srv.getContext().getLink();
        link.performThreadDump();
        return;
    }

    /**
     * Disconnects the JMX connecctor of the process
     *
     * @throws Exception If the agent call fails or times out
     */
    @Post
    @Route("/api/agent/jmx/disconnect/:processId")
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public void disconnectJMX(String processId) throws Exception {
        checkProcessAccess(processId);
        BusAgentSession agent = srv.getAgentManager().getAgentForProcess(processId);
        // When no agent is found for the process, nothing is done and no error is raised.
        // Otherwise the call waits on the result with a bound of 5000.
        if (agent != null) agent.disconnectJMX(processId).get(5000);
    }

    /**
     * (Re)connects the JMX connector of the process
     *
     * @throws Exception If the agent call fails or times out
     */
    @Post
    @Route("/api/agent/jmx/connect/:processId")
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public void connectJMX(String processId) throws Exception {
        checkProcessAccess(processId);
        BusAgentSession agent = srv.getAgentManager().getAgentForProcess(processId);
        // Same as disconnectJMX: no agent means nothing is done, otherwise the call waits with a
        // bound of 5000.
        if (agent != null) agent.connectJMX(processId).get(5000);
    }

    /**
     * Execute remote command
     *
     * @throws Exception If the command fails or times out
     */
    @Post
    @Route("/api/agent/jmx/execute/:processId")
    @WithAnyPermission("UPLOAD_EXTENSION")
    public void executeJMX(String processId, Query q, Request req) throws Exception {
        // timeout is required and given in milliseconds; Integer.parseInt throws
        // NumberFormatException when it is missing or not a number, and this happens before the
        // access check. The body is decoded with the platform default charset.
        int timeout = Integer.parseInt(q.get("timeout"));
        String json = new String(Files.readFully(req.getInputStream()));
        checkProcessAccess(processId);
        BusAgentSession agent = srv.getAgentManager().getAgentForProcess(processId);
        // Unlike the connect and disconnect routes, a missing agent is an error here. Agent
        // failures and timeouts are logged, then rethrown to the caller.
        if (agent != null) {
            try {
                agent.executeJMX(processId, json).get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.error(e, e);
                throw e;
            }
        } else {
            throw new IllegalStateException("No agent found for process " + processId);
        }
    }

    /**
     * Make a a thread dump of a client process
     *
     * @return an empty string
     */
    @Post
    @Route("/api/threadDump/:processId")
    @WithAnyPermission(value = {"START_STOP", "MONITOR"})
    public String clientThreadDump(String clientProcessId) {
        // The dump is requested through the server's bus link by client process id. The route
        // returns an empty body.
        checkProcessAccess(clientProcessId);
        ((ServerIbusLink) srv.getContext().getLink()).clientThreadDump(clientProcessId);
        return "";
    }

    @Post
    @Route("/api/monitor/ackAlerts/:packageId/:processName")
    @WithPermission("START_STOP")
    @JSON
    public TreeContainer.TreeItem ackMonitorAlerts(String packageId, String processName, Request req) {
        // The alert filter fields are read from the posted form. The returned tree is the
        // package's current subtree after the acknowledgement.
        tree.acknowledgeAlerts(packageId, processName, req.getForm().get("targetIndicator"), req.getForm().get("level"), req.getForm().get("subConnection"));
        return tree.getValues(packageId);
    }

    @Route("/api/monitor/tree")
    @WithPermission("MONITOR")
    @JSON
    public TreeContainer.TreeItem monitorTree() {
        // scope defaults to root and is split on dots into a path, so a.b addresses node b under
        // a.
        String scope = Python.or(getArg("scope"), "root");
        return tree.getValues(scope.split("\\."));
    }

    @Route("/api/monitor/prtg")
    @LoginNotRequired
    @JSON
    public PrtgHttpResponse monitorPRTG() {
        // Needs no login. The scope defaults to summary and is split on dots, like the monitor
        // tree path.
        String scope = Python.or(getArg("scope"), "summary");
        return tree.prtg(scope.split("\\."));
    }

    @Route("/api/env/mergeProcesses")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public void mergeProcesses(MergeProcesses req) {
        // All merge logic is delegated to MergeProcessesSrv with the environment. Unlike the other
        // mutating endpoints, this one is not synchronized.
        MergeProcessesSrv.mergeProcesses(env, req);
    }
}
