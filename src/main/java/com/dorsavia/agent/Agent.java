/*
 * Runs a host agent that logs in to a server over a bus connection, takes its settings from the
 * server's reply, and then starts, tracks, monitors and cleans up local processes for one
 * environment. The constructor builds the bus client, an optional listening port, the variable
 * resolver and any saved failover setup. start() hands the agent to Reconnecter, and the doConnect
 * and postConnect hooks then load host id, environment, directories, retention and tool settings.
 * Run callbacks keep the processes map in step, publish run info and status to the server peer
 * srvId, and attach a RemoteProcessMonitor keyed by OS pid. Process-info snapshots set per-process
 * log retention and restart the purge schedule.
 */
package com.dorsavia.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.agent.cmd.AgentPurgeUtil;
import com.dorsavia.agent.cmd.IbusDownload;
import com.dorsavia.agent.cmd.RunUtils;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.PurgeUtil;
import com.dorsavia.agent.monitor.AgentProcessMonitoring;
import com.dorsavia.agent.monitor.HostMonitoring;
import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.fmk2.agent.AgentOptions;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.Serialization;
import com.dorsavia.ixs.parse.PropertiesResolver;
import com.dorsavia.ixs.parse.VariableResolver;
import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectableLagDetector;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.net.FailoverMgr;
import com.dorsavia.net.FailoverMgr2;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.net.ReconnecterPI;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.platforms.impl.JVMVersions;
import com.dorsavia.psrv.common.SysInfo;
import com.dorsavia.psrv.common.VersionUtil;
import com.dorsavia.psrv.profiler.impl.async.AsyncProfiler;
import com.dorsavia.psrv.tools.repo.ToolsRepo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.impl.FailoverInfoImpl;
import com.dorsavia.timer.Timer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.IntHashMap2;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.DefaultAppContext;
import com.dorsavia.util.zip.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class Agent extends DefaultConnectable implements ConnectionListener {
	private final static Log log = Logging.get(Agent.class);
	/**
	 * Purge interval with a default of one day; PURGE_PERIOD is read once when the class loads, so
	 * later changes to the property are not seen.
	 */
	private static final PropertyInfo PTY_PURGE_PERIOD = 
			PropertyInfo.PIB.duration("purgePeriod").def("1d");
	public static final long PURGE_PERIOD = PTY_PURGE_PERIOD.getDuration();
	
	public final AgentOptions opt;
	public final BusConnection bus;
	private final Properties serverSettings = new Properties();
	private final PropertiesResolver resolver;
	/**
	 * A key mapped to null marks a process known from the server's lastRuns or already terminated;
	 * a non-null value is its current run. Iteration must hold the map's lock or work on a copy.
	 */
	private final Map<String, @Nullable RunMonitor> processes = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by OS pid, not by process id; getProcessMonitor maps from one to the other through the
	 * current run.
	 */
	final IntMap<RemoteProcessMonitor> monitors = new IntHashMap2<>(64);
	private final AttachTool attachTool;
	/**
	 * Set by each constructor call, so getLastInstance returns the most recently built agent.
	 */
	private static Agent lastInstance;
	
	private final PortMultiplexer acceptor;
	private final long startTime;
	private final int pid;
	private final AppContext ctx;
	final AgentArchiveLogs archiveLogs;
	private ToolsRepo toolRepo;
	private final AgentState state;
	private String hostId;
	private final HostMonitoring hostMonitoring;
	private int srvId;
	private File runDirRoot;
	private File processLogDir;
	private Timer timer;
	private FailoverMgr2 failoverMgr;
	/**
	 * Default used until postConnect reads "killDelay" from the server data; it is passed to
	 * stopProcess in killAllProcesses.
	 */
	private long killDelay = 30000;
	private String environment;
	/**
	 * Per-process retention settings, guarded by synchronizing on the map itself because the bus
	 * callback and purge runs both touch it.
	 */
	private final Map<String, AgentProcessInfo> processInfo = new HashMap<>();
	private final EventQueue queue = new EventQueue("Agent-queue");
	private AsyncProfiler profiler;
	private boolean enableMonitoring = true;
	private AgentProcessMonitoring agentMonitoring;
	private final TimeProvider timeProvider;
	private static final String AGENT_VERSION = getAppVersion();
	/**
	 * Default retention used until the server sends "purgeDays"; also the fallback for processes
	 * with no custom value.
	 */
	private int purgeDays = 999;
	private Task purgeTask;

	/**
	 * If the two-argument lookup is missing at runtime, a warning is logged and the one-argument
	 * lookup is used instead.
	 */
	private static String getAppVersion() {
		try {
			return VersionUtil.getAppVersion("psrv-agent-ibus", Agent.class);
		} catch (NoSuchMethodError e) {
			log.warn("\n\n*** Looks like agent.jar is outdated. Please re-download it from the PSRV! ***\n");
			return VersionUtil.getAppVersion("psrv-agent-ibus");
		}
	}

	/**
	 * Steps run in order: the acceptor is started before the bus client exists, saved failover is
	 * installed before the command handler is set, and the process-info subscription comes last.
	 */
	public Agent(AppContext ctx, AgentOptions opt) {
		log.info("Starting agent (version %s) in %s. Launcher version %s",AGENT_VERSION, opt.getHome(), AgentLauncher.LAUNCHER_VERSION);
		SysInfo.logJavaVersion(log::info);
		this.ctx = ctx;
		this.opt = opt;
		startTime = System.currentTimeMillis();
		pid = SysUtil.getPid();
		archiveLogs = new AgentArchiveLogs(this);
		lastInstance = this;
		timeProvider = SharedTimeProvider.get(ctx);
		
		state = new AgentState(opt.getHome().resolve("state.xml").toFile());
		// In acceptor mode the reconnect period drops to 500ms and a port multiplexer listens on
		// the option port. Inbound connections are routed to AgentAcceptor through the registered
		// AcceptorService.
		if (opt.isAcceptor()) {
			ReconnecterPI.PERIOD.set(this, "500ms");
			try {
				acceptor = new PortMultiplexer(ctx,"Agent",null,opt.getPort());
				AcceptorService as = new AcceptorService(acceptor, new AgentAcceptor(this));
				ctx.registerService(AcceptorService.class, as);
				acceptor.startThread();
			} catch (IOException e) {
				throw ExceptUtils.rethrow(e);
			}
		} else {
			acceptor = null;
		}
		
		// In acceptor mode the bus host is a fixed name rather than a network address.
		Properties info = PropertiesUtils.create(
                CltPI.HOST, opt.isAcceptor() ? "PSRV" : opt.getHost(),
                CltPI.PORT, opt.getPort (), 
                CltPI.KEY_ENABLE, false, 
                CltPI.TCP_SERVICE_NAME, "agent-bus");
		
		bus = (BusConnection) IBusFactory.createClient(ctx,info);
		
		serverSettings.put("host", opt.isAcceptor() ? "PSRV_INITIATOR" : opt.getHost());
		serverSettings.put("config", opt.getHttpProtocol() + "://$host:" + opt.getPort() + "/config");
		resolver = new PropertiesResolver(serverSettings);

				
		// Failover comes from saved state, so updateState is false and the state file is not
		// rewritten.
		installPsrvFailover(state.getFailoverConfig(), false);
		AgentCommands commands = new AgentCommands(this);
		bus.setListener(commands);
		bus.setSocketAcceptor(commands);
		bus.addConnectionListener(this);
		if (!opt.isAcceptor()) {
			// Lag detection is set up only when the agent dials out, not when it is the accepting
			// side.
			bus.configureConnectionLagDetection(PropertiesUtils.create(ConnectableLagDetector.DELAY,"10s"));
		}
		hostMonitoring = new HostMonitoring(this);
		attachTool = new AttachTool(this);
		bus.subscribe("AgentProcessInfo", this::onProcessInfo);
	}

	@SuppressWarnings("unchecked")
	private void onProcessInfo(int topic, byte[] bytes, int off, int len, boolean isCopy) throws IOException {
		// The payload maps process id to a settings map; a "_snapshot_" key marks a full list
		// rather than an update.
		Map<String,Map<String,Object>> map = (Map<String, Map<String, Object>>) Serialization.MAP_SERIALIZER.deserialize(new ByteArrayInputStream(bytes,off,len));
		synchronized (processInfo) {
			// a snapshot replaces all previously known process info
			if (map.containsKey("_snapshot_")) {
				processInfo.clear();
			}
			// Null entries are skipped; "keepLogsFor" is handed to setPurgeDays as it is, which
			// may be null.
			map.forEach((id,ps) -> {
				if (ps != null) {
					AgentProcessInfo info = processInfo.computeIfAbsent(id, AgentProcessInfo::new);
					info.setPurgeDays((Integer) ps.get("keepLogsFor"));
				}
			});
		}
		// The purge schedule is restarted only for snapshots, and outside the processInfo lock.
		if (map.containsKey("_snapshot_")) {
			startPurge();
		}
	}
	
	public Instant now() {
		return Instant.ofEpochMilli(timeProvider.currentTimeMillis());
	}

	/**
	 * Throws until doConnect has stored the environment from the server data.
	 */
	public String getEnvironment() {
		if (environment == null) {
			throw new IllegalStateException("environment not set");
		}
		return environment;
	}
	
	public Path getEnvDir() {
		return opt.getHome().resolve("environments").resolve(getEnvironment());
	}
	
	/**
	 * A null config does nothing. In acceptor mode both host keys are pinned to the fixed name and
	 * no manager is built. Otherwise the main and backup entries are written with "" and "backup."
	 * prefixes, MAX_FAILURES is 1, and any existing manager is replaced.
	 */
	private void installPsrvFailover(Config cfg, boolean updateState) {
		if (cfg == null) {
			return;
		}
		if (opt.isAcceptor()) {
			serverSettings.setProperty("host","PSRV");
			serverSettings.setProperty("backupHost","PSRV");
			return;
		}
		
		FailoverInfoImpl failover = FailoverInfoImpl.fromConfig(cfg);
		log.info("Install failover info: " + failover);

		// The state is updated before the null-failover check, so a config that removes failover
		// is saved as well.
		if (updateState) {
			state.updateFailoverConfig(cfg);
		}
		if (failover == null) {
			log.info("Uninstalling failover");
			Dispose.dispose(failoverMgr);
			failoverMgr = null;
			return;
		}
		
		Properties info = new Properties();
		ProcessInfo main = failover.getMain();
		ProcessInfo backup = failover.getBackup();
        String network = state.getNetwork();
		FailoverInfoImpl.updateInfo(main,"",info, network);
		FailoverInfoImpl.updateInfo(backup,"backup.",info, network);
		FailoverMgr.MAX_FAILURES.set(info, 1);
		// The old manager is kept when its backup properties already match the bus properties.
		if (failoverMgr != null && FailoverInfoImpl.backupPropertiesEquals(info, bus.getProperties())) {
			return;
		}
		
		// The old manager is disposed before the new one is built over the same bus properties,
		// and "host" and "backupHost" in serverSettings follow the new main and backup.
		bus.getProperties().putAll(info);
		Dispose.dispose(failoverMgr);
		serverSettings.setProperty("host",info.getProperty("host"));
		serverSettings.setProperty("backupHost",info.getProperty("backup.host"));
		failoverMgr = new FailoverMgr2(this, bus.getProperties());
	}

	/**
	 * Uses the option value first, then the local host name in lower case; returns null if the
	 * host name cannot be resolved.
	 */
	private String getSuggestedHostId() {
		if (opt.getHostId() != null) {
			return opt.getHostId();
		}
		try {
			return InetAddress.getLocalHost().getHostName().toLowerCase();
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	/**
	 * Every live run is republished after the failover change; null placeholders are skipped.
	 */
	public void onBackupConnected(Config cfg) {
		log.info("Receive failover info: " + cfg);
		installPsrvFailover(cfg, true);
		log.info("Resending runInfo for all running processes");
		for (RunMonitor r : new ArrayList<>(processes.values())) {
			if (r != null) {
				publishRunInfo(r.getState());
			}
		}
	}

	public HostMonitoring getHostMonitoring() {
		return hostMonitoring;
	}
        
	
	@Override
	public void handleConnectionEvent(ConnectionEvent e) {
		if (e.isLost()) {
			shutdown(e.getDisconnectionCause());
		}
	}

	@Override
	protected void doConnect() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Connecting to PSRV with properties=" + bus.getProperties());
		}
		bus.addLoginData("requestedHostId", getSuggestedHostId());
		bus.addLoginData("ibus.service", "ibus_service_agent");
		bus.addLoginData("system", SysUtil.getSystem());
		bus.addLoginData("jdkVersion", JVMVersions.current().major());
		bus.addLoginData("startTime", startTime);
		bus.addLoginData("pid", pid);
		
		bus.connect();
		Map<String, Object> serverData = bus.getServerData();
		hostId = (String) serverData.get("hostId");
		if (log.isDebugEnabled()) {
			log.debug("Received server data: " + serverData);
		}
		
		environment = (String) serverData.get("environment");	
		log.info("Environment is %s", environment);

		FileUtil.mkdirs(getProcessDir());
		FileUtil.mkdirs(opt.getJarDir());
		Files.createDirectories(getExtraLibDir());
		
		// Server values are merged into serverSettings so the resolver can fill placeholders such
		// as "$host" from them.
		serverSettings.putAll(serverData);
                
		// srvId is required; a missing entry fails on unboxing and aborts the connect.
		srvId = (Integer) serverData.get("srvId");
		Long hostMonitorPeriod = (Long) serverData.get("hostMonitorPeriod");
		
		state.setNetwork(serverSettings.getProperty("network"));
		// Host and agent monitoring start only when the server supplies a period.
		if(hostMonitorPeriod!=null){
			hostMonitoring.start(hostMonitorPeriod);
			agentMonitoring = new AgentProcessMonitoring(this);
			agentMonitoring.start(hostMonitorPeriod);
		}
		
		// Failover sent by the server is installed and saved to state.
		String foXml = (String) serverData.get("failover");
		if (foXml != null) {
			Config failoverConfig = Configs.parseXmlString(foXml);
			installPsrvFailover(failoverConfig, true);
		}
	}

	@Override
	protected void doCleanUp() throws Exception {
		bus.disconnect();
		Dispose.dispose(agentMonitoring);
	}
	
	@Override
	public void dispose() throws Exception {
		dispose(false);
	}
	
	/**
	 * Releases the queue, host monitoring, attach tool and acceptor first. Each live run is then
	 * disposed, passing killProcesses on, and each remote monitor is stopped. The purge task,
	 * timer and log archiver go last, before the superclass.
	 */
	public void dispose(boolean killProcesses) throws Exception {
		queue.dispose();
		hostMonitoring.stop();
		Dispose.dispose(attachTool);
		Dispose.dispose(acceptor);
		for(RunMonitor r : new ArrayList<>(processes.values())) {
			if (r != null) {
				r.dispose(killProcesses);
			}
		}
		for (RemoteProcessMonitor m : monitors) {
			m.stop();
		}
		Dispose.dispose(purgeTask);
		Dispose.dispose(timer, archiveLogs);
		super.dispose();
	}

	@Override
	protected void postConnect() {
		Map<String, Object> data = bus.getServerData();
		@SuppressWarnings("unchecked")
		Map<String, Integer> lastRuns = (Map<String, Integer>) data.get("lastRuns");
		attachTool.reattachRunningProcesses(lastRuns);
		// lastRuns is iterated without a null check, so the server data must contain it.
		for (String id : lastRuns.keySet()) {
			processes.putIfAbsent(id, null);
		}

		purgeDays = getInt(data, "purgeDays", 999);

		String logRootDir = (String) data.get("logRootDir");
		// An empty or missing root gives null, which makes getProcessLogDir fall back to each
		// process directory.
		processLogDir = logRootDir == null || logRootDir.isEmpty() ? null : new File (logRootDir);
		
		String archiveDir = (String) data.get("logArchiveDir");
		archiveLogs.setUp(archiveDir == null || archiveDir.isEmpty() ? null : new File(archiveDir));

		killDelay = getLong(data, "killDelay", 30000);
		
		// In acceptor mode tools are downloaded over the bus from srvId; otherwise over HTTP.
		DownloadSource src = opt.isAcceptor() ? 
				new IbusDownload("downloadTool", bus, srvId) : DownloadSource.HTTP;
		
		// The tools URL is the server's "url" plus "/api/tools", passed through the resolver so
		// placeholders are filled in.
		toolRepo = new ToolsRepo(
				opt.getToolsHome(), 
				SysUtil.getSystem(), 
				resolver.evaluate(data.get("url") + "/api/tools"), 
				src);
	}
	
	/**
	 * Any earlier periodic task is disposed first. A single purge runs 2000 after scheduling, then
	 * it repeats every PURGE_PERIOD; only the periodic task is kept in purgeTask.
	 */
	private void startPurge() {
		Dispose.dispose(purgeTask);
		LLTimer timer = SharedTimer.getDefault(ctx);
		timer.scheduleIn(this::doPurgeNow, 2000);
		purgeTask = timer.schedulePeriodic(this::doPurgeNow,PURGE_PERIOD);
		
	}
	private void doPurgeNow() {
		log.info("Purging old files : keep files for %d days by default", purgeDays);
		synchronized (processInfo) {
			List<Map.Entry<String, AgentProcessInfo>> custom = processInfo.entrySet()
					.stream().filter(e -> e.getValue().getPurgeDays(0) > 0).collect(Collectors.toList());
			if (!custom.isEmpty()) {
				log.info("Custom durations: " + custom);				
			}
		}
		purgeAgentLogs();
		purgeProcessLogs();
		log.info("Purging old files: done");
	}
	/**
	 * Run directories use purgeDays plus the per-process lookup; custom logs are purged under
	 * <processLogDir>/<environment> only when a log root is set.
	 */
	private void purgeProcessLogs() {
		AgentPurgeUtil.purgeRunAndLogs(getProcessDir(), purgeDays, this::getProcessPurgeDays);
		if (processLogDir != null) {
			AgentPurgeUtil.purgeCustomLogs(new File (processLogDir, environment),this::getProcessPurgeDays);
		}
	}

	/**
	 * Unseen ids get an entry created, so they fall back to purgeDays.
	 */
	private Integer getProcessPurgeDays(String id) {
		synchronized (processInfo) {
			return processInfo.computeIfAbsent(id, AgentProcessInfo::new).getPurgeDays(purgeDays);	
		}
	}

	private void purgeAgentLogs() {
		PurgeUtil.purgeDir(opt.getLogDir(), purgeDays, log);
	}

	/**
	 * The value is cast, so it must be an Integer when present; null gives the default.
	 */
	private int getInt(Map<String, Object> map, String key, int def) {
		Integer val = (Integer) map.get(key);
		return val == null ? def : val;
	}

	/**
	 * Same as getInt but the value must be a Long.
	 */
	private long getLong(Map<String, Object> map, String key, long def) {
		Long val = (Long) map.get(key);
		return val == null ? def : val;
	}
	
	public String getHostId() {
		return hostId;
	}
		
	/**
	 * Built lazily once hostId is known; synchronized so only one Timer is ever created.
	 */
	synchronized Timer getTimer() {
		if (timer == null) {
			String hostId = getHostId();
			if (hostId == null) {
				throw new IllegalStateException("No hostId specified");
			}
			timer = new Timer("Agent-" + hostId);
		}
		return timer;
	}
	
	void publishRunInfo(LocalRunInfo info) {
		try {
			sendString(CSConst.CMD_PUB_RUN, RunUtils.toRunInfoJson(info));
		} catch (JsonProcessingException e) {
			log.error(e,e);
		}
	}
	
	/**
	 * With null info the status is "unknown" and no lastRun or pid is sent.
	 */
	void publishProcessStatus(String processId, @Nullable LocalRunInfo info) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", processId);
		map.put("hostId", getHostId());
		if(info != null) {
			map.put("status", info.status.toString());
			map.put("lastRun", info.id);
			map.put("pid", info.pid);
		}else {
			map.put("status", EProcessStatus.unknown.toString());
		}		
		send(CSConst.CMD_STATUS, map);
	}

	/**
	 * Frame layout: byte 0 holds the command id, and the serialized map starts at offset 1, so len
	 * is 1 plus the bytes written. The buffer is fixed at 8192 bytes; send failures are logged,
	 * not thrown.
	 */
	private void send(int cmdId, Map<?, ?> params) {
		if (log.isDebugEnabled()) {
			log.debug("Sending %s %s", CSConst.toString(cmdId), params);
		}
		byte[] buf = new byte[8192];
		int len = 1;
		buf[0] = (byte) cmdId;
	    len += BASerialization.writeObject(buf, 1, params); 
	    try {
			bus.sendToPeer(srvId, buf, 0, len,true);
		} catch (IOException e) {
			log.error(e,e);
		}
	}
	
	/**
	 * The buffer is twice the string length; a 100-char string gets 200 bytes. Any failure while
	 * writing or sending is logged, not thrown.
	 */
	private void sendString(int cmdId, String params) {
		try {
			byte[] buf = new byte[params.length() * 2];
			int len = 1;
			buf[0] = (byte) cmdId;
		    len += BASerialization.writeObject(buf, 1, params); 
			bus.sendToPeer(srvId, buf, 0, len,true);
		} catch (Exception e) {
			log.error(e,e);
		}
	}
	
	/**
	 * The run is registered before publishing, so isRunning is already true when the server sees
	 * the info.
	 */
	public void onProcessStarting(Run run) {
		processes.put(run.getProcessId(), run);
		publishRunInfo(run.getState());
	}

	public void onProcessStarted(Run run) {
		LocalRunInfo state = run.getState();
		publishProcessStatus(state.processId, state);
		// Up to 5 retries if the process cannot yet be attached.
		startMonitoring(run, 5);
	}

	/**
	 * Detected only by this literal flag in the command line.
	 */
	public static boolean isSelfMonitor(RunInfo run) {
		return run.cmdline.contains("-Dcs.selfMonitor=true");
	}

	/**
	 * Each check runs 500 later on the agent timer. A stopped process ends the attempts; a process
	 * that cannot be attached reschedules with one fewer attempt. Starting from 5, at most six
	 * checks run (5,4,3,2,1,0) before giving up.
	 */
	private void startMonitoring(final RunMonitor run, int remainingAttempt) {
		if (! enableMonitoring) {
			log.info("Monitoring is disabled for %s", run.getProcessId());
			return;
		}
		try {
			getTimer().scheduleIn(() -> {
				LocalRunInfo state = run.getState();
				if (!state.running) {
					log.info("Abort monitoring for %s because the process is down", run.getProcessId());
					return;
				}
				if (!attachTool.canAttach(run.getPid())) {
					if (remainingAttempt > 0) {
						startMonitoring(run, remainingAttempt-1);
					} else {
						log.info("Abort monitoring for %s because the process is still not attachable", run.getProcessId());
					}
					return;
				}
				try {
					RemoteProcessMonitor rpm = new RemoteProcessMonitor(run.getProcessId(),run.getPid());
					// Self-monitoring processes still get a registered monitor, but it does not
					// publish to the bus.
					monitors.put(run.getPid(), rpm);
					if (!isSelfMonitor(run.getState())) {
						rpm.startPublishing(bus, srvId);
					}
				} catch (Exception e) {
					log.error(e, "Monitoring init failure for %s", run.getProcessId());
				}
			} , 500);
		} catch (Exception e) {
			log.error(e,e);
		}
	}

	public void setEnableMonitoring(boolean enableMonitoring) {
		this.enableMonitoring = enableMonitoring;
	}
	

	
	/**
	 * The stopping status is saved to disk and published before the monitor is removed.
	 */
	public void onProcessStopping(RunMonitor run) {
		LocalRunInfo state = run.getState();
		state.status = EProcessStatus.stopping;
		persist(state);
		publishProcessStatus(run.getProcessId(), state);
		stopMonitoring(run);
	}

	/**
	 * The monitor is removed by pid; a missing one only logs a warning.
	 */
	private void stopMonitoring(RunMonitor run) {
		RemoteProcessMonitor jm = monitors.remove(run.getPid());
		if (jm != null) {
			jm.stop();
		} else {
			log.warn("No RemoteProcessMonitor found for " + run.getPid());
		}
	}

	public void onProcessTermination(RunMonitor run) {
		log.info("Process stopped: " + run.getProcessId() + " run " + run.getRunId());
		// Monitoring is stopped on an error termination, or whenever a monitor is still registered
		// (onProcessStopping may already have removed it).
		if (run.getState().status.hasError() || monitors.get(run.getPid()) != null) {
			stopMonitoring(run);
		}
		// The id stays in the map as a null placeholder, so it still counts among all process ids
		// but not among active ones.
		processes.put(run.getProcessId(), null);
		publishRunInfo(run.getState());
		archiveLogs.onProcessTermination(run);
	}

	public File getJarDir() {
		return opt.getJarDir();
	}
	
	public Path getExtraLibDir() {
		return opt.getHome().resolve("extraLibs");
	}
	
	public VariableResolver getVariableResolver() {
		return resolver;
	}
	
	/**
	 * Null placeholders count as not running.
	 */
	public boolean isRunning(String processId) {
		return processes.get(processId) != null;
	}
	
	public RunMonitor getCurrentRun(String processId) {
		return processes.get(processId);
	}
	
	public RemoteProcessMonitor getProcessMonitor(String processId) {
		RunMonitor run = getCurrentRun(processId);
		if (run == null) {
			return null;
		}
		return monitors.get(run.getPid());
	}
	
	/**
	 * Only non-null runs marked running are stopped; each is set to stopping first. A failure on
	 * one process is logged and the loop goes on.
	 */
	public void killAllProcesses() {
		for (RunMonitor r : new ArrayList<>(processes.values())) {
			if (r != null && r.getState().running) {
				try {
					onProcessStopping(r);
					r.stopProcess(killDelay, false);
				} catch (Exception e) {
					log.error(e,e);
				}
			}
		}
	}

	/**
	 * Returns null when the request fails, because query catches the error.
	 */
	public byte[] downloadConfig(String processId) {
		return query(CSConst.REQ_GET_ZIPPED_CFG, PropertiesUtils.create("processId", processId));
	}
	
	/**
	 * Uses the same frame layout as send, but waits for the peer's reply bytes and returns null on
	 * any failure.
	 */
	private byte[] query(int cmdId, Map<?, ?> params) {
		if (log.isDebugEnabled()) {
			log.debug("Sending %s %s", CSConst.toString(cmdId), params);
		}
		byte[] buf = new byte[8192];
		buf[0] = (byte) cmdId;
	    int len = 1 + BASerialization.writeObject(buf, 1, params);
	    try {
			return bus.sendRequest(srvId, buf, 0, len);
		} catch (Exception e) {
			log.error(e,e);
			return null;
		}
	}

	public int getSrvId() {
		return srvId;
	}

	public long getKillDelay() {
		return killDelay;
	}

	public File getLogFile() {
		return com.dorsavia.soa.impl.ibus.link.FileUtil.findLatest(opt.getLogDir(), "agent", ".log");
	}
	
	public File getErrFile() {
		return com.dorsavia.soa.impl.ibus.link.FileUtil.findLatest(opt.getLogDir(), "agent", ".err");
	}
	
	public AttachTool getAttachTool() {
		return attachTool;
	}

	/**
	 * Exit code 1 is for usage errors and 2 for any other startup failure; the pid is written only
	 * after start() returns.
	 */
	public static void main(String[] args) {
		try {
			Agent agent = new Agent(new DefaultAppContext(), new AgentOptions(args));
			agent.start();
			agent.writePid();
		} catch (AgentOptions.Usage u) {
			System.out.println(u.getMessage());
			System.exit(1);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(2);
		}
	}
	
	public void start() {
		Reconnecter.create(this, true);
	}

	/**
	 * Writes the pid as decimal text, and only if the var directory already exists.
	 */
	void writePid() {
		Path varDir = opt.getHome().resolve("var");
		if (Files.isDirectory(varDir)) {
			Path pidFile = varDir.resolve("agent.pid");
			try {
				Files.write(pidFile, String.valueOf(pid).getBytes());
			} catch (IOException e) {
				log.error("Error while writing " + pidFile,e);
			}
		}
	}

	public Path getProcessPath(String processId) {
		return new File(getProcessDir(), processId).toPath();
	}
	
	/**
	 * runDirRoot overrides the default <envDir>/processes, which needs the environment to be
	 * known.
	 */
	public File getProcessDir() {
		if (runDirRoot == null) {
			return getEnvDir().resolve("processes").toFile();
		}
		return runDirRoot;
	}

	/**
	 * With a log root, process "p1" in environment "dev" gives <root>/dev/p1. Without one, the
	 * result is <processDir>/p1/log when returnDefaultLogDir is true, else null.
	 */
	public File getProcessLogDir(String processId, boolean returnDefaultLogDir) {
		if (processLogDir == null) {
			return  returnDefaultLogDir ? getProcessDir().toPath().resolve(processId).resolve("log").toFile() : null;
		}
		return processLogDir.toPath().resolve(getEnvironment()).resolve(processId).toFile();
	}
	
	public void setRunDirRoot(String runDirRoot) {
		this.runDirRoot = new File(runDirRoot);
	}
	
	public void setProcessLogDir(File processLogDir) {
		this.processLogDir = processLogDir;
	}
	
	/**
	 * Synchronized on the agent so writes of run state do not overlap; an IO failure is only
	 * logged.
	 */
	public synchronized void persist(LocalRunInfo runInfo) {
		try {
			LocalRunInfo.persist(runInfo, getProcessPath(runInfo.processId).toFile());
		} catch (IOException e) {
			log.error(e);
		}
	}
	
	/**
	 * Any failure while opening is rethrown unchecked.
	 */
	public LocalRunInfo getRunInfo(String processId, int runId) {
		try {
			return RunUtils.open(new File(getProcessDir(), processId), runId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public EventQueue getEventQueue() {
		return queue;
	}
	public AsyncProfiler getAsyncProfiler() {
		return getAsyncProfiler(true);
	}

	/**
	 * The profiler is cached after the first call, so later calls ignore forceResolution. The tool
	 * version "3.0" is fixed here.
	 */
	public AsyncProfiler getAsyncProfiler(boolean forceResolution) {
		if (profiler == null) {
			Path apDir = forceResolution ? 
					toolRepo.require("async-profiler", "3.0") :
					toolRepo.peek("async-profiler", "3.0"); 
			profiler = new AsyncProfiler(getTimer(), apDir, 
					getProcessDir().toPath());
		}
		
		return profiler;
	}
	public ToolsRepo getToolRepo() {
		return toolRepo;
	}
	public static Agent getLastInstance() {
		return lastInstance;
	}

	/**
	 * Locks the map while copying, as a synchronized map requires for iteration; the copy includes
	 * null placeholders.
	 */
	public HashSet<String> getAllProcessIds() {
		synchronized (processes) {
			return new HashSet<>(processes.keySet());
		}
	}
	/**
	 * Only ids with a non-null run are returned.
	 */
	public HashSet<String> getActiveProcessIds() {
		synchronized (processes) {
			return processes.entrySet().stream()
					.filter(e -> e.getValue() != null)
					.map(Map.Entry::getKey)
					.collect(Collectors.toCollection(HashSet::new));
		}
	}

	/**
	 * Sets the entry directly, without publishing run info or status.
	 */
	public void putProcessRun(String processId, RunMonitor run) {
		processes.put(processId,run);
	}
}
