/*
 * Runs an embedded IBus server that host agents log in to, and keeps one session per connected
 * agent, indexed both by host ID and by bus peer ID. Login validation resolves the agent's host,
 * refuses connections while failover is on standby, and returns the settings the agent needs. The
 * connect and disconnect callbacks then update both session maps, notify host-status listeners and
 * audit the event. Process starts and stops go to the session of the host chosen for each process,
 * while status and run reports from agents feed the run persistence and a status cache that
 * subscribers read. Incoming agent messages and requests are dispatched to registered commands by
 * their first byte.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.NotRunningException;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.common.Command;
import com.dorsavia.agent.common.ForwardSink;
import com.dorsavia.agent.common.ForwardedCommand;
import com.dorsavia.fmk2.util.MultiPromise;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.LoginChecker;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.publisher.TopicPublisher;
import com.dorsavia.io.Files;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.handler.AgentMonitor;
import com.dorsavia.psrv.agent.handler.DownloadCfg;
import com.dorsavia.psrv.agent.handler.PubHostMonitor;
import com.dorsavia.psrv.agent.handler.PubRunInfo;
import com.dorsavia.psrv.agent.handler.Status;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.JavaLauncher;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.process.ProcessDependencySort;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.persist.PersistencePI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Plugs IBus server with BusAgents
 */
public class BusAgentManager implements ClientConnectionListener, LoginChecker, DataListener {
    private static final Log log = Logging.get(BusAgentManager.class);
    public final ProcessServer srv;
    final LocalClient bus;
    /**
     * Sessions keyed by host ID. A second agent connecting for the same host replaces the entry,
     * and clientDisconnected removes an entry only while it still maps to the session that is
     * closing.
     */
    private final Map<String, BusAgentSession> byHostId = new Hashtable<>();
    /**
     * Sessions keyed by the bus peer ID of the agent's connection; this is how clientDisconnected
     * and deleteEnvInAgents find sessions.
     */
    private final IntMap<BusAgentSession> byBusId = new IntHashMap3<>();
    /**
     * Latest known status per process, fed by agent reports, run infos and start attempts; read by
     * status queries, stop decisions and host-change handling.
     */
    private final ProcessStatusDispatcher processStatusCache = new ProcessStatusDispatcher();
    /**
     * Commands keyed by the ID carried in the first byte of each incoming agent message; filled
     * once in the constructor.
     */
    private final IntMap<Command<BusAgentManager>> commands = new BufferedIntMap<>(0, 128);
    private final Server ibusServer;
    private final RunInfoPersistence persist;
    private final List<HostStatusListener> hostStatusListeners = Collections.synchronizedList(new ArrayList<>());
    private final GUIManager guiManager;
    private final ProcessStopWaiter processStopWaiter;
    /**
     * Process ID to elected host ID. It stays empty until setProcessToHostMapping is called, so
     * until then startProcess0 finds no host and getLatestRuns returns an empty map.
     */
    private Map<String, String> processToHost = Collections.emptyMap();
    /**
     * Sent as XML in every login reply and pushed to connected sessions by setFailoverInfo; null
     * until it is first set.
     */
    private FailoverInfo failoverInfo;
    /**
     * Base values copied into each login reply; the ${host} placeholders in the URLs are left
     * unresolved here.
     */
    private final Map<String, Object> agentSettings;
    /**
     * Handle of the scheduled purge; startPeriodicPurge disposes it before scheduling a new one,
     * so repeated calls keep a single task.
     */
    private Task periodicPurge;

    public BusAgentManager(final ProcessServer srv) throws Exception {
        this.srv = srv;
        // Server options: TCP lag is checked every 15 seconds, flushing uses two async threads,
        // and state is saved under the agent bus save directory.
        Properties info = PropUtils.create(
            SrvPI.CLIENT_TCP_LAG_CHECK_PERIOD, "15s",
            SrvPI.CLIENT_TCP_ASYNC_FLUSH_THREADS, 2,
            PersistencePI.SAVE_DIR, srv.opt.initBusSaveDir("agent")
        );
        this.ibusServer = new Server(srv.getContext().getAppContext(), info);
        bus = ibusServer.getLocalClient(true);
        // Default request timeout of 300000 ms, which is five minutes.
        bus.setDefaultTimeout(300000);
        bus.setSocketAcceptor(new BusAgentSocketAcceptor(srv));
        // Run history for the current environment lives under home/runs/<environment>;
        // deleteEnvRuns removes the same layout.
        persist = new RunInfoPersistence(FileUtil.file(srv.opt.getHome(), "runs", srv.opt.getEnvironment()).toPath());
        agentSettings = new HashMap<>();
        agentSettings.put("srvId", bus.getId());
        agentSettings.put("url", srv.opt.getHttpProtocol() + "://${host}:" + srv.opt.getHttpPort());
        agentSettings.put("jarURL", srv.opt.getHttpProtocol() + "://${host}:" + srv.opt.getHttpPort() + "/jars");
        bus.setListener(this);
        addCommand(new Status(this));
        addCommand(new DownloadCfg(this));
        addCommand(new AgentMonitor(this));
        addCommand(new PubHostMonitor(this));
        addCommand(new PubRunInfo(this));
        ibusServer.addClientConnectionListener(this);
        // The same instance validates logins for the agent service ID and for the null (default)
        // service ID.
        ibusServer.setLoginChecker("ibus_service_agent",this);
        ibusServer.setLoginChecker(null, this);
        guiManager = new GUIManager(ibusServer);
        // The server is initialised only after the listeners, login checkers and commands above
        // are registered.
        ibusServer.init();
        processStopWaiter = new ProcessStopWaiter(this);
        ibusServer.addSubscriptionListener(this::onSubscription);

        // Only inserts and updates of processes are broadcast, as deltas; other list event types
        // are ignored.
        srv.getEnvironment().events().subscribe(com.dorsavia.psrv.repo.Process.class, e -> {
            if(e.getType() == ListEvent.Type.INSERT || e.getType() == ListEvent.Type.UPDATE) {
                Stream<com.dorsavia.psrv.repo.Process> s = e.elements().stream().map(p -> (com.dorsavia.psrv.repo.Process) p);
                publishProcessInfo(s);
            }
        });
    }

    /**
     * A new AgentProcessInfo subscriber gets a full snapshot of all processes sent only to its own
     * peer, while publishProcessInfo sends later deltas to every subscriber.
     */
    private void onSubscription(TopicPublisher topic, ClientSession session, boolean subscribe) {
        if(topic.getFullTopic().equals("AgentProcessInfo")) {
            Stream<com.dorsavia.psrv.repo.Process> list = srv.getEnvironment().streamProcesses();
            try {
                bus.publishToPeer(session.getId(), "AgentProcessInfo", toProcessInfo(list, true));
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Broadcasts a delta to every AgentProcessInfo subscriber; an IO failure is logged and the
     * update is dropped.
     */
    private void publishProcessInfo(Stream<com.dorsavia.psrv.repo.Process> list){
        try {
            bus.publish("AgentProcessInfo",
                toProcessInfo(list, false)
            );
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Builds a map from process ID to its settings, keeping only host-bound processes. A snapshot
     * adds the key _snapshot_ with a null value so receivers can tell a full list from a delta.
     * For example, host-bound processes A and B give {A:{keepLogsFor:..}, B:{keepLogsFor:..},
     * _snapshot_:null}.
     */
    private byte[] toProcessInfo(Stream<com.dorsavia.psrv.repo.Process> ps, boolean snapshot) throws IOException {
        HashMap<String, Map<String, Object>> map = new HashMap<>();
        ps.filter(p -> p.getType().isHostBound())
            .forEach(p -> map.put(p.getId(), Maps.mapify(
                "keepLogsFor", p.getKeepLogsFor()
            )));
        if(snapshot) map.put("_snapshot_", null);
        return Serialization.toBytes(map, Serialization.MAP_SERIALIZER);
    }

    public void setForwardSink(ForwardSink forwardSink) {
        for (IntMap.Entry<Command<BusAgentManager>> entry : commands.entries()) {
            // Only commands that implement ForwardedCommand receive the sink; the rest are left
            // unchanged.
            if(entry.getValue() instanceof ForwardedCommand) {
                ((ForwardedCommand)entry.getValue()).setForward(forwardSink);
            }
        }
    }

    public Disposeable subscribeHostStatus(HostStatusListener listener) {
        // The listener is registered first and then told the current status of every connected
        // host, so it starts from a full view before later changes.
        hostStatusListeners.add(listener);
        byHostId.values().forEach(s -> listener.onHostStatus(s.getHost(), s.getStatus()));
        return () -> {
            if(log.isDebugEnabled()) log.debug("Removed %s from hostStatusListeners", listener);
            hostStatusListeners.remove(listener);
        };
    }

    public Disposeable subscribeProcessStatus(ProcessStatusListener listener) {
        return processStatusCache.subscribeProcessStatus(listener);
    }

    public ProcessStatus getProcessStatus(String processId) {
        return processStatusCache.getStatus(processId);
    }

    public void subscribeRunInfo(Subscriber<ListEvent<Object>> listener) {
        persist.events.subscribe(RunInfo.class, listener);
    }

    private void addCommand(Command<BusAgentManager> cmd) {
        commands.put(cmd.getId(), cmd);
    }

    public void register(PortMultiplexer acceptor) throws Exception {
        // This second init also exposes the bus on the port multiplexer under the name agent-bus.
        ibusServer.init(acceptor, "agent-bus", false);
    }

    public RunInfoPersistence getPersist() {
        return persist;
    }

    public void setFailoverInfo(FailoverInfo failoverInfo) {
        // The stored value is sent to every future login by validateLogin; the loop below pushes
        // it to the sessions already connected.
        this.failoverInfo = failoverInfo;
        for(BusAgentSession session : byHostId.values()) {
            log.info("sending failover info to host=" + session.getHost());
            session.sendFailover(failoverInfo);
        }
    }

    public void dispose() {
        Dispose.dispose(ibusServer);
    }

    @Override
    public Map<String, Object> validateLogin(ClientRef c, Map<String, Object> data) throws Exception {
        // Resolving the host may create one by pairing; see getHostForClient.
        Host host = getHostForClient(c, data);
        String system = (String)data.get("system");
        // When the agent reports a system that differs from the host's, an edited copy of the host
        // is committed into the host directory and an update event is fired. This happens before
        // the standby check, so it applies even to a login that is then refused.
        if(system != null && !system.equals(host.getSystem())) {
            srv.getEnvironment().gt().commitDir(host.getDir(), () -> {
                Host h = host.copy();
                S.Host.SYSTEM.set(h.asConfig(), system);
                h.save();
                srv.getEnvironment().events().fireUpdate(Host.class, h);
            }, "Patching system to %s in host %s", system, host.getId());
        }
        // A standby failover refuses every agent login with CONNECTION_REFUSED.
        if (srv.getFailoverManager().isStandbyFailover()) {
            throw new ConnectionException("PSRV is in standby mode", ConnectionException.CONNECTION_REFUSED);
        }
        CfgEnvSettings envSettings = srv.getEnvironment().getSettings();
        // Starts from a copy of agentSettings so the per-login values below never reach the shared
        // map.
        Map<String, Object> cnxData = new HashMap<>(agentSettings);
        // lastRuns maps each process in the elected mapping to its latest persisted run ID.
        cnxData.put("lastRuns", getLatestRuns());
        cnxData.put("environment", srv.getEnvironment().getName());
        cnxData.put("hostId", host.getId());
        cnxData.put("network",host.getNetwork());
        cnxData.put("hostMonitorPeriod",host.getMonitorPeriod());
        cnxData.put("purgeDays", envSettings.getPurgeDays());
        // An unset log directory is sent as an empty string rather than null.
        cnxData.put("logRootDir",Python.or(host.getLogRootDir(),""));
        cnxData.put("logArchiveDir",Python.or(host.getLogArchiveDir(),""));
        cnxData.put("killDelay",envSettings.getKillDelay());
        cnxData.put("failover",FailoverInfo.toXML(failoverInfo));
        c.setLogName("Agent-" + host.getName());
        return cnxData;
    }

    /**
     * Returns the host for a new client connection: the host with the requested ID if it exists,
     * otherwise the host associated with the IP from which the client connects.
     */
    public Host getHostForClient(ClientRef c, Map<String, Object> data) throws Exception {
        Host host = null;
        String requestedHost = (String)data.get("requestedHostId");
        // A requested ID that names an existing host wins even when the client's IP differs; the
        // mismatch is only logged.
        if (requestedHost != null) {
            host = srv.getEnvironment().getHostById(requestedHost, false);
            if(host != null) {
                checkAgentUsingWrongIP(c, host, true);
            }
        }
        // With pairing disabled, a missing or unknown requested ID rejects the login with
        // AUTH_FAILED.
        if(host == null && !srv.getEnvironment().isPairingEnabled()) {
            throw new ConnectionException("Pairing disabled. Cannot create host with ID: " + requestedHost, ConnectionException.AUTH_FAILED);
        }
        // Pairing is enabled here, so the host is looked up by the client's IP, and the requested
        // ID is passed along.
        if (host == null) {
            // XXX why not use InetAddress?
            host = srv.getEnvironment().getHostByAddress(c.getIP(), true, requestedHost);
        }
        return host;
    }

    /** Check whether the agent appears to be using a wrong IP */
    public boolean isAgentUsingWrongIP(BusAgentSession agent, Host host) {
        return checkAgentUsingWrongIP(agent.getSession(), host, false);
    }

    private boolean checkAgentUsingWrongIP(ClientRef c, Host host, boolean logWarn) {
        String currentVisibleAddress = host.getAddressFromNetwork(srv.getContext().getCurrentNetwork());
        if (currentVisibleAddress != null
                && !c.getIP().startsWith("127.")
                && !Objects.equals(c.getIP(), currentVisibleAddress)) {
            if(logWarn) {
                log.warn("Agent connecting from IP %s which differs from %s (host ID = %s). Please update the address or delete the host.", c.getIP(), currentVisibleAddress, host.getId());
            }
            return true;
        }
        else return false;
    }

    /**
     * Processes with no persisted run are left out of the result.
     */
    private Map<String, Integer> getLatestRuns() {
        HashMap<String, Integer> res = new HashMap<>();
        for(String processId : processToHost.keySet()) {
            persist.getLatestRunId(processId).ifPresent(id -> {
                res.put(processId, id);
            });
        }
        return res;
    }

    @Override
    public void clientConnected(ClientSession client) throws Exception {
        // GUI launcher clients share this server but are not agents, so they are ignored here and
        // in clientDisconnected.
        if("ibus_service_gui_launcher".equals(client.getServiceId())) {
            return;
        }
        log.info("Accepted connection from agent: " + client);
        // Resolves the host again from the stored login data, by the same rules validateLogin
        // used.
        Host host = getHostForClient(client, client.getLoginData());
        BusAgentSession session = new BusAgentSession(this, host, client);
        // These puts replace any earlier session registered for the same host ID.
        byHostId.put(host.getId(), session);
        byBusId.put(client.getId(), session);
        AgentStatus status = session.getStatus();
        hostStatusListeners.forEach(c -> c.onHostStatus(host, status));
        srv.getHints().computeEnvHintsLater();
        srv.boot.audit(AuditAction.AGENT_CONNECTED, null, client.getIP(), host.getId());
        // The no-op task only records a notification.
        srv.notif.run("Agent connected: " + host.getName(), () -> {});
    }

    @Override
    public void clientDisconnected(ClientSession client) {
        if("ibus_service_gui_launcher".equals(client.getServiceId())) return; // not an agent
        log.info("Agent disconnected: " + client);
            // An unknown peer ID throws IllegalStateException after the disconnect has been
            // logged.
            BusAgentSession session = byBusId.remove(client.getId());
            if(session == null) throw new IllegalStateException("Unknown agent: " + client);
            Host host = session.getHost();
            // The two-argument remove succeeds only if this session is still the host's entry.
            // When a newer session has replaced it, listeners are not told the host disconnected
            // and its processes are not declared lost.
            if(byHostId.remove(host.getId(), session)) {
                AgentStatus status = new AgentStatus(host.getId(), 0, HostStatus.disconnected, 0);
                hostStatusListeners.forEach(c -> c.onHostStatus(host, status));
                processStatusCache.declareProcessesLost(host.getId());
            }
            srv.getHints().computeEnvHintsLater();
            srv.boot.audit(AuditAction.AGENT_DISCONNECTED, null, client.getIP(), host.getId());
            srv.notif.run("Agent disconnected: " + host.getName(), () -> {});
            // The session is disposed whether or not it was still registered.
            Dispose.dispose(session);
    }

    public Promise<?> startProcess(String processId){
        return startProcessWithProperties(processId);
    }

    /**
     * The info pairs become launch Properties. The activity succeeds when the launch promise
     * resolves and is rejected when it fails; an exception thrown before a promise exists also
     * rejects the activity and is rethrown.
     */
    public Promise<?> startProcessWithProperties(String processId, Object... info){
        ActivityManager act = srv.notif.start("Starting process %s", processId).log(log);
        try {
            return
                startProcess0(processId, act, PropertiesUtils.create(info)).then(__ -> act.success())
                .fail(act::reject);
        } catch (Exception e) {
            act.reject(e);
            throw e;
        }
    }

    /**
     * Each check below throws before the status cache is touched; only once the agent session is
     * found and the process is not already up does the status become starting.
     */
    private Promise<?> startProcess0(String processId, ActivityManager act, Properties info) {
        Environment env = srv.getEnvironment();
        com.dorsavia.psrv.repo.Process ps = env.getProcess(processId);
        if(!env.isProcessEnabled(ps)) {
            throw new IllegalStateException("Process is disabled");
        }

        if(!ps.getType().isIncludedInScheduling()) {
            throw new IllegalStateException("This process type cannot be started: " + ps.getType());
        }

        if(ps.getSuperId() != null) {
            throw new IllegalStateException("Process " + ps.getId() + "is merged in " + ps.getSuperId());
        }

        EventServer eventServer = srv.getEventServer();
        // Unready dependencies only raise a warning and never block the start.
        checkProcessDependencies(ps, eventServer);

        if(ps.getHostId() == null) throw new RuntimeException("No host defined");
        // The target host comes from the elected mapping; ps.getHostId is only checked for being
        // non-null.
        String hostId = getHostFromProcess(processId, true);
        if(hostId == null) throw new RuntimeException("Could not find surrogate host for " + ps.getHostId());

        // Resolves an aliased host ID to its host; hostId is then replaced by that host's own ID.
        Host host = srv.envCache.getHosts().getAliased(hostId, true).get();
        hostId = host.getId();

        BusAgentSession as = getSessionForHostId(hostId);
        if(as == null) {
            throw new RuntimeException("Agent not available for host " + host.getName());
        }

        ProcessStatus status = eventServer.getProcessStatus(processId);
        // A start is refused only when the process is up on this same host; being up on another
        // host does not block it.
        if(status != null && status.status == EProcessStatus.up && Objects.equals(status.hostId, hostId)) {
            throw new IllegalStateException("Process already running");
        }

        processStatusCache.updateStatus(new ProcessStatus(processId, hostId, EProcessStatus.starting, -1, -1));
        ProcessStatus crashed = new ProcessStatus(processId, hostId, EProcessStatus.crashed, -1, -1);

        try {
            // GUI processes are exempt from the port check; any other process needs a port above
            // zero.
            if (ps.getPort() <= 0 && !ps.getType().isGUI()) {
                throw new IllegalArgumentException("Port not set in process " + ps.getId());
            }
            JavaLauncher launcher = LauncherBuilder.createLauncher(ps, ps.getJdkVersion(env), host.getSystem(), srv, act, hostId, host, failoverInfo,info);
            act.progress("Requesting agent to start %s with args = %s", ps.getName(), launcher.getJVMArgs());
            // A start the agent refuses after the launch leaves "starting" as a failure thrown here does.
            return as.launch(ps, launcher, info, act).fail(e -> processStatusCache.updateStatus(crashed));
        } catch (Exception e) {
            // A synchronous failure marks the process crashed and is rethrown unchecked.
            processStatusCache.updateStatus(crashed);
            throw ExceptionUtils.asRuntime(e);
        }
    }

    private void checkProcessDependencies(com.dorsavia.psrv.repo.Process ps, EventServer eventServer) {
        // Keeps the dependencies that have not yet initialised successfully. For example,
        // dependencies [db, cache] with only db initialised produce a warning listing [cache].
        Predicate<String> isProcessSuccessfulInit = eventServer::isProcessSuccessfulInit;
        String[] deps = S.Process.PROCESS_DEPENDENCIES.get(ps.asConfig());
        List<String> dependencyIds = Stream.of(deps)
                .filter(isProcessSuccessfulInit.negate())
                .collect(Collectors.toList());

        if(!dependencyIds.isEmpty()) {
            ActivityManager act = srv.notif.start("Warning while starting process %s", ps.getId()).log(log);
            act.warn("Process dependencies not ready: %s", dependencyIds);
        }
    }

    public void receiveProcessStatus(String processId, String hostId, EProcessStatus status, Integer runId, Integer pid) {
        // A null runId or pid is stored as 0. The status is persisted before it is cached, and any
        // non-running status resets the process monitor.
        ProcessStatus ps = new ProcessStatus(processId, hostId, status, runId == null ? 0 : runId, pid == null ? 0 : pid );
        persist.updateWithProcessStatus(ps);
        processStatusCache.updateStatus(ps);
        if(!status.isRunning()) {
            srv.getEventServer().resetMonitor(processId);
        }
    }

    public void receiveRunInfo(RunInfo info) {
        persist.persistRunInfo(info);
        processStatusCache.updateStatus(ProcessStatus.fromRunInfo(info));
    }

    /**
     * With electHost true the configured mapping answers; with false the host comes from the last
     * status reported for the process.
     */
    public String getHostFromProcess(String processId, boolean electHost) {
        if(electHost) {
            return processToHost.get(processId);
        } else {
            ProcessStatus processStatus = processStatusCache.getStatus(processId);
            return processStatus != null ? processStatus.hostId : null;
        }
    }

    public BusAgentSession getAgentForProcess(String processId) {
        String hostId = getHostFromProcess(processId, false);
        return hostId != null ? getSessionForHostId(hostId) : null;
    }

    public BusAgentSession getAgentForRunId(String processId, int runId) {
        // Returns null when the run has no host, and logs and returns null when the run cannot be
        // read.
        try {
            RunInfo run = persist.getRun(processId, runId);
            String hostId = run.hostId;
            return hostId != null ? getSessionForHostId(hostId) : null;
        }
        catch(Exception e) {
            log.error(e,"Cannot read runInfo %d", runId);
            return null;
        }
    }

    public synchronized BusAgentSession getSessionForHostId(String hostId) {
        return byHostId.get(hostId);
    }

    /** Checks whether the corresponding agent is connected. */
    public synchronized boolean isAgentConnected(Host h) {
        return byHostId.containsKey(h.getId());
    }

    /**
     * Publications received by this client are ignored.
     */
    @Override
    public void onPublish(int fromPeer, byte[] data, int off, int len, boolean wasCopied) {

    }

    /**
     * The first byte selects the command, and the whole message, including that ID byte, is passed
     * to execUnshifted. Errors are logged and not propagated to the bus.
     */
    @Override
    public void onData(int fromPeer, byte[] data, int off, int len, boolean wasCopied) {
        try {
            getCommand(data[off]).execUnshifted(data, off, len);
        }
        catch(Throwable t) {
            log.error(t,t);
        }
    }

    Command<BusAgentManager> getCommand(int id) {
        // An unknown command ID throws RuntimeException, which both callers catch.
        Command<BusAgentManager> cmd = commands.get(id);
        if(cmd == null) throw new RuntimeException("Invalid command: " + id);
        return cmd;
    }

    @Override
    public void onRequest(int reqId, int fromPeer, byte[] data, int off, int len, boolean wasCopied) throws Exception {
        try {
            byte[] rep = getCommand(data[off]).query(data, off+1, len-1);
            bus.reply(reqId, fromPeer, rep);
        }
        catch(Throwable t) {
            log.error(t,t);
            bus.replyStack(reqId, fromPeer,t);
        }
    }

    public synchronized int getAgentCount() {
        return byHostId.size();
    }

    public synchronized BusAgentSession[] getAgents() {
        return byHostId.values().toArray(new BusAgentSession[0]);
    }

    /**
     * Stops the given process if it is currently flagged as running
     */
    public void stopProcessIfRunning(String processId) {
        ProcessStatus s = processStatusCache.getStatus(processId);
        // Relies on the cached status reported by agents, not on the event server.
        if(s != null && s.status.isRunning()) {
            stopProcess(processId);
        }
    }

    public void stopProcess(String processId) {
        // The agent is found through the host of the last reported status; with none, the stop is
        // only logged.
        BusAgentSession as = getAgentForProcess(processId);
        if(as == null) {
            log.info("Agent not available or no run information for %s", processId);
        }
        else {
            stopProcess(as, processId);
        }
    }

    /**
     * Stops in two stages. It first drops the process's link client, asks the agent to stop with
     * the true flag and waits for a stopped status. If that fails or outlasts the kill delay, it
     * asks again with the false flag. A NotRunningException caught here renames the activity with
     * its message instead of failing it.
     */
    private void stopProcess(BusAgentSession session, String processId) {
        srv.notif.function("Stopping process " + processId, act -> {
            try {
                Promise.ofTask(()->{
                    ((ServerIbusLink)srv.getContext().getLink()).killClient(processId);
                    session.stop(processId, true);
                })
                .thenCompose(__ -> processStopWaiter.waitProcessStopped(processId))
                .then(s -> log.info("Process %s stopped. New status: %s", processId, s.status))
                .failOnTimeout(srv.getEnvironment().getSettings().getKillDelay(), TimeUnit.MILLISECONDS)
                .fail(t -> {
                    log.info("Process %s didn't stop (%s), sending stop request to agent", processId, t);
                    session.stop(processId, false);
                });
            } catch (NotRunningException e) {
                act.rename(e.getMessage());
            }
            return null;
        });
    }

    public void stopAllProcesses(ActivityManager act) {
        // Each connected agent is asked to stop all its processes, with one progress line per
        // host.
        byHostId.forEach((h, agent) -> {
            act.progress("Stopping all processes on host %s", agent.getHost().getName());
             agent.stopAll();
        });
    }

    public void startAllProcesses(ActivityManager act) {
        // Only enabled processes that are not up are started, ordered by their dependencies. A
        // process whose start throws at once is reported as a warning and skipped, and the
        // activity settles once all collected launch promises are ready.
        Collection<com.dorsavia.psrv.repo.Process> processes = getAllProcesses(false);
        processes = ProcessDependencySort.sorted(srv, processes);
        MultiPromise multi = new MultiPromise();
        for(com.dorsavia.psrv.repo.Process p : processes) {
            act.progress("Starting %s (%s)", p.getId(), p.getName());
            try {
                multi.add(startProcess0(p.getId(), act, null));
            } catch (Exception e) {
                act.warn("Could not start %s: %s", p.getId(), e.getMessage());
            }
        }
        multi.onReady().then(__ -> act.success()).fail(act::reject);
    }

    /**
     * Returns the list of processes which do NOT run (running = false) or which run (running = true)
     * depending on the activation status. Includes only processes which support stop-start.
     */
    @NotNull
    public Collection<com.dorsavia.psrv.repo.Process> getAllProcesses(boolean running) {
        // isRunning counts only the up status, so a starting or unknown process is treated as not
        // running.
        return srv.getEnvironment().streamProcesses()
                .filter(p -> p.getType().isIncludedInStartAll()
                             && srv.getEnvironment().isProcessEnabled(p)
                             && running == isRunning(p))
                .collect(Collectors.toList());
    }

    public boolean isRunning(com.dorsavia.psrv.repo.Process p) {
        ProcessStatus status = srv.getEventServer().getProcessStatus(p.getId());
        return status != null && status.status == EProcessStatus.up;
    }

    public List<RunInfo> getRuns(String processId, boolean syncWithAgent) {
        // Only the latest active run is refreshed from its agent before the persisted list is
        // returned.
        if(syncWithAgent) {
            persist.getLatestActiveRun(processId).ifPresent(run -> {
                synchronizeRunInfo(processId, run.id);
            });
        }
        return persist.getRuns(processId);
    }

    public RunInfo getRun(String processId, int runId, boolean syncWithAgent) throws Exception {
        // The agent is consulted only when the requested run is the latest active one and syncing
        // was asked for.
        persist.getLatestActiveRun(processId).ifPresent(run -> {
            if(runId == run.id && syncWithAgent) {
                synchronizeRunInfo(processId, run.id);
            }
        });
        return persist.getRun(processId,runId);
    }

    public Object dumpThreads(String processId, boolean isAgent) {
        // With isAgent true, the processId argument is used as a host ID to find the session.
        BusAgentSession as = isAgent ?
            getSessionForHostId(processId)
            : getAgentForProcess(processId);
        if(as == null) {
            throw new RuntimeException("Agent not available for processId: " + processId);
        }
        return as.dumpThreads(processId, isAgent);
    }

    public Optional<RunInfo> getLatestRun(String processId) {
        return persist.getLatestRun(processId);
    }

    private void synchronizeRunInfo(String processId, int runId){
        // Without a reachable agent for that run nothing is refreshed; a fetch or persist failure
        // is rethrown as RuntimeException.
        BusAgentSession agentForProcess = getAgentForRunId(processId,runId);
        if(agentForProcess != null){
            try {
                String run = agentForProcess.getRun(processId, runId);
                persist.persistRunFromJson(run);
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setProcessToHostMapping(Map<String, String> mapping) {
        // The new mapping is stored first, then processes found on the wrong host are handled. For
        // example, mapping {p1: h2} while the cache shows p1 up on h1 stops p1 on h1. A process
        // missing from the mapping is only warned about, and an error on one process does not stop
        // the loop.
        this.processToHost = mapping;

        List<String> misplacedProcesses = getMisplacedProcesses(mapping);

        for(String processId : misplacedProcesses) {
            try {
                String newHostId = mapping.get(processId);
                if(newHostId == null) {
                    log.warn("Process %s does not have host", processId);
                    continue;
                }
                handleHostChange(processId, newHostId);
            } catch (Exception e) {
                log.error(e, "Error while stopping processId: " + processId);
            }
        }
    }

    /**
     * If the old host's agent is connected, the process is stopped there only when it is running.
     * Otherwise the cached status is moved to the new host as unknown, keeping its last run and
     * pid; nothing is started on the new host here.
     */
    private void handleHostChange(String processId, String newHostId) {
        String oldHostId = getHostFromProcess(processId,false);
        BusAgentSession oldSession = getSessionForHostId(oldHostId);

        if(oldSession != null){
            ProcessStatus processStatus = processStatusCache.getStatus(processId);
            if(processStatus != null && processStatus.status.isRunning()) {
                stopProcess(oldSession, processId);
            }
        }
        else {
            log.info("Process %s changed host from %s to %s but former agent is unreachable.", processId, oldHostId, newHostId);
            processStatusCache.replaceIfPresent(processId, ps -> new ProcessStatus(processId, newHostId, EProcessStatus.unknown, ps.lastRun, ps.pid));
        }
    }

    /**
     * A process counts as misplaced when its expected host differs from its cached host (a missing
     * mapping compares as null) and its status is running or unknown.
     */
    private List<String> getMisplacedProcesses(Map<String, String> expected) {
        return processStatusCache.values().stream()
            .filter(ps -> !Objects.equals(expected.get(ps.processId), ps.hostId))
            .filter(ps -> ps.status.isRunning() || ps.status == EProcessStatus.unknown)
            .map(ps -> ps.processId)
            .collect(Collectors.toList());
    }

    public GUIManager getGuiManager() {
        return guiManager;
    }

    public void deleteEnvRuns(String env) throws IOException {
        // Deletes home/runs/<env> recursively, matching the layout used for RunInfoPersistence; a
        // missing directory is ignored.
        File dir = srv.opt.getHome().toPath().resolve("runs").resolve(env).toFile();
        if(dir.isDirectory()) {
            Files.deleteRecursively(dir);
        }
    }

    public void deleteEnvInAgents(String env) {
        // Goes through every session registered by bus peer ID; a failure on one agent is logged
        // and the rest still run.
        for (BusAgentSession session : byBusId) {
            try {
                session.deleteEnv(env);
            } catch (Exception e) {
                log.error(e, "Error while deleting env");
            }
        }
    }

    public Server getServer() {
        return ibusServer;
    }

    public void startPeriodicPurge() {
        Environment env = srv.getEnvironment();
        Dispose.dispose(periodicPurge);
        // The first purge runs at once, then every Agent.PURGE_PERIOD. The purge days setting is
        // read again on each run, so a changed setting applies without rescheduling.
        this.periodicPurge = SharedTimer.getDefault(srv.boot.getAppContext()).schedulePeriodic(
            () -> getPersist().purge(env.getSettings().getPurgeDays()), 0, Agent.PURGE_PERIOD
        );
    }
}
