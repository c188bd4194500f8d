/*
 * Coordinates a main and a backup process server over a dedicated bus server, either accepting the
 * single peer session (validateLogin, then clientConnected) or dialing the peer as a Backup link
 * (tryConnectToActive), which puts this instance in standby mode. Messages arriving on the local
 * bus client are dispatched by their first byte to the commands registered in init. Connection,
 * takeover and conflict changes are pushed to subscribers as FailoverStatus snapshots, and
 * failover info is republished to the context and the agent manager. init must run after
 * construction and before any data arrives, because it registers the commands and only then
 * installs the bus listener.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.LoginChecker;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.failover.handler.SyncRepo;
import com.dorsavia.psrv.failover.handler.TakeOver;
import com.dorsavia.psrv.hint.hints.NoFailoverInfoHint;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.RemoteProcessInfo;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.ArrayIntMap;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.persist.PersistencePI;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;

public class FailoverManager implements ClientConnectionListener, LoginChecker, DataListener, ConflictFeedback, Disposeable {

	/**
	 * Setting read by getRequestedHostId; when present it overrides the main host id in
	 * clientConnected and the requested id used by a backup in tryConnectToActive.
	 */
	public static final StringPty REQUESTED_HOST_ID = P.p("test.hostId").str();
	public static final String ALLOW_SYSTEM_EXIT = "psrv.allowSystemExit";
	/**
	 * Read once at class load; any property value other than "true" (case-insensitive) makes the
	 * default false.
	 */
	private static final boolean ALLOW_SYSTEM_EXIT_DEFAULT = System.getProperty(ALLOW_SYSTEM_EXIT, "true")
			.equalsIgnoreCase("true");

	/**
	 * Allows the System.exit call if true. Set to false for unit tests.
	 */
	private boolean allowSystemExit = ALLOW_SYSTEM_EXIT_DEFAULT;

	public Server getServer() {
		return ibusServer;
	}

	/**
	 * Cancelling removes the entry from the shared synchronized list, so later fireStatusChange
	 * calls skip it.
	 */
	private class StatusSubscription implements Subscription {

		public final Subscriber<FailoverStatus> sub;

		public StatusSubscription(Subscriber<FailoverStatus> sub) {
			this.sub = sub;
		}

		@Override
		public void cancel() {
			FailoverManager.this.subscriptions.remove(this);
		}
	}

	private final Log log;
	final ProcessServer srv;
	final LocalClient bus;
	private final Server ibusServer;
	/**
	 * Non-null exactly while an accepted peer session is tracked; isSlaveConnected and the peer
	 * actions (pushJars, syncRepo, rebootPeer) depend on it.
	 */
	private BackupMaster link;
	/**
	 * Keyed by FOConst.GIT_ENV and FOConst.GIT_REPO and filled in init; conflict handling uses
	 * only the environment repository.
	 */
	final IntMap<Git> repositories = new ArrayIntMap<>();
	/**
	 * Maps command id to handler; the id is the first byte of each incoming data message.
	 */
	private final IntMap<Command<?>> commands = new BufferedIntMap<>(0, 16);
	/**
	 * Outgoing connection to the peer; while non-null this instance is in standby mode and refuses
	 * peer logins.
	 */
	private Backup backup;
	final boolean isMain;
	/**
	 * enabled turns on with a failover config, an accepted peer or a kept outgoing link; takenOver
	 * means this role is the recorded active one; connectToActive keeps and starts the outgoing
	 * link even when the first connect fails.
	 */
	private boolean enabled, takenOver, connectToActive;
	boolean hasConflicts;
	private boolean terminateRequested;

	/**
	 * An instance counts as main exactly when no main host is configured.
	 */
	public static boolean isMain(CSOptions opt) {
		return opt.getMainHost() == null;
	}

	private final List<StatusSubscription> subscriptions;

	/**
	 * Server properties start with a "failover" save directory and one async flush thread; system
	 * properties filtered by the "failover.srv." prefix are applied afterwards, so they override
	 * those defaults.
	 */
	public FailoverManager(final ProcessServer srv) throws Exception {
		this.subscriptions = Collections.synchronizedList(new ArrayList<>());
		this.srv = srv;
		isMain = isMain(srv.opt);
		log = Logging.get(FailoverManager.class, isMain ? "MAIN" : "BACKUP");
		Properties info = PropUtils.create(PersistencePI.SAVE_DIR, srv.opt.initBusSaveDir("failover"),
				SrvPI.CLIENT_TCP_ASYNC_FLUSH_THREADS, 1);
		Properties tweak = PropUtils.filterProps(System.getProperties(), "failover.srv.", true);
		info.putAll(tweak);
		ibusServer = new Server(srv.getContext().getAppContext(), info);
		bus = ibusServer.getLocalClient(true);
		ibusServer.setLoginChecker(this);
		ibusServer.addClientConnectionListener(this);
	}

	public void init() throws Exception {
		ibusServer.init();
		enabled = srv.getEnvironment().getFailoverConfig() != null;
		if (enabled) {
			EnvInfo info = srv.getEnvironment().getInfo();
			FailoverRole takeOverHost = info.getActiveRole();
			if (takeOverHost != null) {
				// Example: on a backup instance with a recorded active role of backup, peerRole is
				// main, so connectToActive is false and takenOver is true.
				connectToActive = Objects.equals(peerRole(), takeOverHost);
				takenOver = Objects.equals(currentRole(), takeOverHost);
				log.info(
						"Reading takeOverHost from env.xml. Got host=%s at %s. Got takenOver=%s peerTakeOver=%s",
						takeOverHost, info.getLastSwitchTime(), takenOver, connectToActive);
			} else {
				//default value if no takeover is recorded
				connectToActive = !isMain;
				takenOver = false;
				log.info("No takeOverHost recorded. Sticking to original role. takenOver=%s connectToActive=%s",
						false, connectToActive);
			}
		} else {
			log.info("Failover is disabled");
		}
		// 1: environment repository, 2: main repository
		repositories.put(FOConst.GIT_ENV, srv.getEnvironment().gt().git());
		repositories.put(FOConst.GIT_REPO, srv.getRepository().gt().git());
		// Host updates can change the addresses in the failover info, so hostUpdated republishes
		// it when needed.
		srv.getEnvironment().subscribe(Host.class, e -> {
			if (e.getType() == ListEvent.Type.UPDATE) {
				hostUpdated(e.elements());
			}
		});
		addCommand(new TakeOver(this));
		addCommand(new SyncRepo(this));
		// Installed last so onData never runs against an empty command map.
		bus.setListener(this);
	}

	public void register(PortMultiplexer acceptor) throws Exception {
		ibusServer.init(acceptor, "failover", false);
	}

	@Override
	public Map<String, Object> validateLogin(ClientRef client, Map<String, Object> data) throws Exception {
		// Checks run in order: refuse while in standby, refuse a second peer, then refuse a peer
		// of the same kind.
		if (backup != null)
			throw new ConnectionException("PSRV in standby failover mode", ConnectionException.CONNECTION_REFUSED);
		if (isSlaveConnected())
			throw new ConnectionException("Backup PSRV already connected", ConnectionException.ALREADY_LOGGED);
		// A main accepts only logins whose data carries "mainHost"; a backup accepts only logins
		// without it.
		if (isMain != data.containsKey("mainHost")) {
			String instanceName = isMain ? "MAIN" : "BACKUP";
			throw new ConnectionException("Refusing connection from another "
					+ instanceName + " instance", ConnectionException.CONNECTION_REFUSED);
		}

		Environment env = srv.getEnvironment();
		Instant localTime = env.getInfo().getLastSwitchTime();
		Instant peerTime = parseTime(data.get("lastSwitchTimestamp"));

		FailoverRole active = currentRole();
		// The peer's view wins only when its switch time is newer, or this side has none. Example:
		// local time null, peer time set, peer active role backup, and this is main: the roles
		// differ, so this instance reboots (if allowed) and terminates.
		if (peerTime != null && (localTime == null || peerTime.isAfter(localTime))) {
			FailoverRole peerHost = FailoverRole.from(data.get("activeRole"));
			log.info("localTime=%s peerTime=%s localHost=%s peerHost=%s", localTime, peerTime,
					active, peerHost);
			if (!Objects.equals(peerHost, active)) {
				log.info("Current active should be %s, refusing connection and terminating...", peerHost);
				if(allowSystemExit) {
					srv.getScriptInstaller().reboot(null);
				}
				terminate();
				throw new ConnectionException("Refusing connection because wrong active server", ConnectionException.CONNECTION_REFUSED);
			}
		}
		// The login data map is enriched in place and returned as the reply to the peer.
		data.put("mainLastRuns", srv.getAgentManager().getPersist().getLastRunIds());
		data.put("srvId", bus.getId());
		data.put("masterUrl", srv.opt.getServerUrl());
		data.put("mainEnv", srv.opt.getEnvironment());
		// The version is offered only when the runtime psrv jar is readable.
		if (Files.isReadable(srv.getScriptInstaller().getRuntimePsrvJar())) {
			data.put("mainPsrvVersion", srv.opt.getPsrvVersion());
		} else {
			log.warn("Not advertising CNX_MAIN_PSRV_VERSION because we have no psrv jar to transfer");
		}
		return data;
	}

	private FailoverRole currentRole() {
		return isMain ? FailoverRole.main : FailoverRole.backup;
	}

	private FailoverRole peerRole() {
		return isMain ? FailoverRole.backup : FailoverRole.main;
	}

	private Instant parseTime(Object obj) {
		if (obj instanceof String) {
			try {
				return Instant.parse((String) obj);
			} catch (DateTimeParseException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void clientConnected(ClientSession client) throws Exception {
		log.info("Backup PSRV connected.");
		Environment env = srv.getEnvironment();
		// link is set before the early return below, so such a session still occupies the single
		// peer slot until it disconnects.
		link = new BackupMaster(client.getId(), this);
		Object backupEnv = client.getClientData("backupEnv");
		Object backupPsrvVersion = client.getClientData("backupPsrvVersion");
		if (backupEnv != null || backupPsrvVersion != null) {
			// this mode is not supported
			return;
		}
		enabled = true;
		BusAgentManager agentManager = srv.getAgentManager();
		agentManager.setForwardSink(link);
		@SuppressWarnings("unchecked")
		Map<String, Integer> lastRuns = (Map<String, Integer>) client.getClientData("lastRuns");
		agentManager.getPersist().synchronizeLastRunIds(lastRuns);
		// Main host id comes from the test.hostId setting, else the failover config, else the host
		// found for the "mainHost" address the peer sent; the backup host comes from the peer's
		// requested id, else its IP address.
		if (isMain) {
			String mainHostAddr = (String) client.getClientData("mainHost");
			String requestedHostId = (String) client.getClientData("requestedHostId");
			HostInfo mainHostInfo = null;
			String mainHostId = getRequestedHostId();
			Config failoverConfig = env.getFailoverConfig();
			if (mainHostId == null) {
				if (failoverConfig == null) {
					mainHostInfo = getMainHost(mainHostAddr);
					mainHostId = mainHostInfo.getId();
				} else {
					mainHostId = S.FailoverInfo.MAIN_HOST_ID.get(failoverConfig);
				}
			} else {
				log.warn("Using mainHostId from the PSRV settings: " + mainHostId);
			}
			if (mainHostInfo == null) {
				mainHostInfo = env.getHostById(mainHostId, true);
			}
			HostInfo backupHostInfo;
			if (requestedHostId == null) {
				backupHostInfo = getHostInfo(client.getIP());
			} else {
				backupHostInfo = env.getHostById(requestedHostId, true);
			}
			int backupPort = (Integer) client.getClientData("backupPort");
			RemoteProcessInfo mainPsrv = new RemoteProcessInfo("main", srv.opt.getAgentPort(), mainHostInfo);
			RemoteProcessInfo backupPsrv = new RemoteProcessInfo("backup", backupPort, backupHostInfo);
			Integer backupHttpPort = (Integer) client.getClientData("backupHttpPort");
			if (backupHttpPort != null) {
				backupPsrv.setMeta(S.FailoverInfo.BACKUP_HTTP_PORT.getName(), String.valueOf(backupHttpPort));
			}
			FSFailoverInfo failoverInfo = new FSFailoverInfo(mainPsrv, backupPsrv, false);
			// The stored failover info is then pushed to local clients and the environment hints
			// are recomputed.
			env.updateFailover(failoverInfo);
			// notify local clients about failoverInfo
			publishFailover(failoverInfo);
			//recompute environment hint after register fail over info
			srv.getHints().computeEnvHintsLater();
		}
		// Starts repository forwarding, sends the current auth tokens, then registers for later
		// token changes so the peer stays current.
		link.initRepoListener();
		ServerIbusLink serverLink = (ServerIbusLink) srv.getContext().getServerLink();
		link.sendAuthTokens(serverLink.getAuthTokens());
		serverLink.setAuthTokenListener(link.getAuthTokenConsumer());
		fireStatusChange();
	}

	public FailoverInfo getFailoverInfo() {
		boolean isBackup = ! isMain;
		return srv.getEnvironment().getFailoverInfo(isBackup);
	}

	public List<Hint> getHints() {
		// Only a main without recorded failover info gets a hint; every other case yields an empty
		// list.
		if (isMain && getFailoverInfo() == null) {
			return Collections.singletonList(new NoFailoverInfoHint());
		}
		return Collections.emptyList();
	}

	private HostInfo getMainHost(String addr) throws Exception {
		// Resolves a host name to its IPv4 text form so the host lookup can match by address.
		String ip = Inet4Address.getByName(addr).getHostAddress();
		return getHostInfo(ip);
	}

	private HostInfo getHostInfo(String addr) throws SocketException {
		return new DefaultHostInfo(srv.getEnvironment().getHostByAddress(addr, true).toConfig());
	}

	@Override
	public void clientDisconnected(ClientSession client) throws Exception {
		log.info("Backup PSRV disconnected.");
		// Ignores disconnects of sessions other than the one held in link, so the tracked peer is
		// not dropped by mistake.
		if (link != null && link.getId() == client.getId()) {
			srv.getAgentManager().setForwardSink(null);
			link.dispose();
			link = null;
		}
		fireStatusChange();
	}

	@Override
	public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
		// Throws for an unregistered command id; the whole slice, including the id byte, is handed
		// to the command.
		getCommand(data[off]).execUnshifted(data, off, len);
	}

	@Override
	public void onRequest(int reqId, int peerId, byte[] data, int off, int len, boolean isCopy) {
		throw new UnsupportedOperationException("onRequest");
	}

	@Override
	public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) {
		throw new UnsupportedOperationException("onPublish");
	}

	/**
	 * A main dials the backup's address on the main host's network and port and identifies itself
	 * with the main host id; a backup dials the configured main host and port. Example: a backup
	 * with connectToActive true whose main is unreachable still keeps and starts the link, so it
	 * comes up in standby.
	 */
	public void tryConnectToActive() {
		FailoverInfo failoverInfo = srv.getEnvironment().getFailoverInfo(false);
		String masterHost;
		int masterPort;
		String requestedHostId;
		if (isMain) {
			if (failoverInfo == null)
				return;
			HostInfo main = failoverInfo.getMain().getHostInfo();
			String network = main.getNetwork();
			ProcessInfo backup = failoverInfo.getBackup();
			masterHost = backup.getHostInfo().getAddressFromNetwork(network);
			masterPort = backup.getPort();
			requestedHostId = main.getId();
		} else {
			masterHost = srv.opt.getMainHost();
			masterPort = srv.opt.getMainPort();
			if (failoverInfo != null) {
				requestedHostId = failoverInfo.getBackup().getHostInfo().getId();
			} else {
				requestedHostId = getRequestedHostId();
			}
		}
		Backup backup = new Backup(this, srv, masterHost, masterPort, requestedHostId, isMain);
		try {
			log.info("connecting to peer PSRV on " + backup.getProperties());
			backup.connect();
		} catch (ConnectionException e) {
			log.warn("Connection to Backup PSRV failed.");
			if (log.isDebugEnabled())
				log.debug(e);
		}
		// Without connectToActive a connected link is kept but not started here.
		if (connectToActive || backup.isConnected()) {
			this.backup = backup;
			enabled = true;
			if (connectToActive)
				this.backup.start();
		} else {
			Dispose.dispose(backup);
		}
		String mode = isStandbyFailover() ? "slave" : "master";
		log.info("PSRV is started as " + mode + " mode");
		// Blocks until the started link reports post-connect readiness; failures are only logged.
		if (enabled && isStandbyFailover()) {
			try {
				backup.waitPostConnectReady();
			} catch (ExecutionException | InterruptedException e) {
				log.error(e);
			}
		}
	}

	/**
	 * A later command with the same id replaces the earlier one.
	 */
	private void addCommand(Command<?> cmd) {
		commands.put(cmd.getId(), cmd);
	}
	
	private Command<?> getCommand(int id) {
		Command<?> cmd = commands.get(id);
		if (cmd == null)
			throw new RuntimeException("Invalid command: " + id);
		return cmd;
	}

	/**
	 * Peer actions like this one and the two below do nothing when no peer session is linked.
	 */
	public void pushJars() {
		if (link != null)
			link.pushJars();
	}

	public void syncRepo() {
		if (link != null)
			link.syncRepo();
	}

	public void rebootPeer() {
		if (link != null) {
			log.info("Sending reboot request to peer.");
			link.rebootPeer();
		}
	}

	@Override
	public void setConflicts(List<String> conflicts) {
		Git git = repositories.get(FOConst.GIT_ENV);
		String fullBranch = null;
		try {
			fullBranch = git.getRepository().getFullBranch();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to get current branch", e);
		}
		if (fullBranch == null) {
			hasConflicts = false;
		} else {
			String incomingBranch = fullBranch.replace("refs/heads/", "refs/incoming/");
			hasConflicts = conflicts.contains(incomingBranch);
		}
		fireStatusChange();
	}

	/**
	 * Matches serverId case-insensitively. "main" keeps local data and then syncs the repo to the
	 * peer; "backup" hard-resets the environment repository to the incoming ref and publishes a
	 * reload. Throws when no conflict is pending or the id is unknown.
	 */
	public void resolveConflict(String serverId) {
		if (!hasConflicts) {
			throw new IllegalStateException("no conflict to resolve");
		}
		boolean dataChanged = false;
		switch (serverId.toLowerCase()) {
			case "main":
				//no local action needed
				break;
			case "backup":
				try {
					Git git = repositories.get(FOConst.GIT_ENV);
					String fullBranch = git.getRepository().getFullBranch();
					String incomingBranch = fullBranch.replace("refs/heads/", "refs/incoming/");
					git.reset().setRef(incomingBranch).setMode(ResetCommand.ResetType.HARD).call();
					dataChanged = true;
				} catch (IOException | GitAPIException e) {
					throw new RuntimeException("Unable to resolve conflict", e);
				}
				break;
			default:
				throw new IllegalArgumentException("invalid serverId=" + serverId);
		}
		// Cleared and broadcast before the sync or reload, so subscribers see the resolved state
		// first.
		hasConflicts = false;
		fireStatusChange();
		// main repo to update backup
		if ("main".equalsIgnoreCase(serverId)) {
			syncRepo();
		}
		if (dataChanged) {
			srv.getEventServer().publishReload();
		}
	}

	@Override
	public void dispose() {
		// Outgoing link, peer session and bus server are released in that order; disposing a null
		// field is tolerated by Dispose.dispose here as in other calls.
		Dispose.dispose(backup);
		Dispose.dispose(link);
		Dispose.dispose(ibusServer);
	}

	public Subscription subscribe(Subscriber<FailoverStatus> subscriber) {

		StatusSubscription sub = new StatusSubscription(subscriber);
		subscriptions.add(sub);
		// The new subscriber receives the current status synchronously before subscribe returns.
		sub.sub.onNext(getStatus());
		return sub;

	}

	void hostUpdated(Collection<Host> hosts) {
		Config cfg = srv.getEnvironment().getFailoverConfig();
		if (cfg == null)
			return;
		// Republishes only when an updated host is the configured main or backup host.
		List<String> ids = Arrays.asList(S.FailoverInfo.MAIN_HOST_ID.get(cfg), S.FailoverInfo.BACKUP_HOST_ID.get(cfg));
		if (hosts.stream().anyMatch(h -> ids.contains(h.getId()))) {
			FailoverInfo failoverInfo = getFailoverInfo();
			if (log.isDebugEnabled()) {
				log.debug("Republish failover info: " + failoverInfo);
			}
			publishFailover(failoverInfo);
		}
	}

	void fireStatusChange() {
		FailoverStatus status = getStatus();
		// Each subscriber is called in its own try, so one failing subscriber does not stop the
		// others.
		subscriptions.forEach(s -> {
			try {
				s.sub.onNext(status);
			} catch (Exception e) {
				log.warn("Error while firing event " + status, e);
			}
		});
	}

    /**
     * Returns the backup host id on a main and the main host id on a backup, or null without a
     * failover config.
     */
    private String getPeerHostId() {
        Config cfg = srv.getEnvironment().getFailoverConfig();
        if (cfg == null) {
            return null;
        } else {
            return isMain
                    ? S.FailoverInfo.BACKUP_HOST_ID.get(cfg)
                    : S.FailoverInfo.MAIN_HOST_ID.get(cfg);
        }
    }

    /**
     * In standby, connected means the outgoing link is up and its master URL is reported;
     * otherwise connected means a peer session is tracked and the URL is null.
     */
    public FailoverStatus getStatus() {
		if (isStandbyFailover()) {
			boolean masterConnected = isMasterConnected();
			String url = masterConnected ? backup.getMasterUrl() : null;
            return new FailoverStatus(getPeerHostId(), url, isMain, true, masterConnected, takenOver, hasConflicts, enabled);
		} else {
            return new FailoverStatus(getPeerHostId(), null, isMain, false, isSlaveConnected(), takenOver, hasConflicts, enabled);
		}
	}

	public boolean isStandbyFailover() {
		// Unresolved conflicts count as standby even without an outgoing link.
		return backup != null || hasConflicts;
	}

	private boolean isMasterConnected() {
		return backup != null && backup.isConnected();
	}

	private boolean isSlaveConnected() {
		return link != null;
	}

	public boolean isTerminateRequested() {
		return terminateRequested;
	}

	/**
	 * Asks the peer to terminate, pauses 50 ms, drops the outgoing link, records this role as
	 * active, then fires snapshots of hosts, processes and module instances and republishes
	 * failover info and status.
	 */
	public void activateServer() {
		if (!isStandbyFailover()) {
			throw new IllegalStateException("This server is not in standby mode.");
		}
		try {
			// Send and sleep failures are only logged; activation continues regardless.
			if (backup != null)
				backup.sendTerminate();
			Thread.sleep(50);
		} catch (IOException e) {
			log.warn("Unable to send termination command to main server");
		} catch (InterruptedException e) {
			log.warn("send termination interrupted");
		}
		Dispose.dispose(backup);
		backup = null;
		takenOver = true;
		connectToActive = false;
		Environment env = srv.getEnvironment();
		env.recordTakeover(currentRole());
		env.events().fireSnapshot(Host.class);
		env.events().fireSnapshot(com.dorsavia.psrv.repo.Process.class);
		env.events().fireSnapshot(ModuleInstance.class);
		log.info("Activating Backup PSRV");

		FailoverInfo failoverInfo = getFailoverInfo();
		publishFailover(failoverInfo);
		fireStatusChange();
	}

	/**
	 * Only an active instance can be told to terminate softly.
	 */
	public void softTerminate() {
		if (isStandbyFailover()) {
			throw new IllegalStateException("This server is already in standby mode.");
		}
		log.info("Receive soft terminate");
		terminate();
	}

	@Override
	public boolean hasConflicts() {
		return hasConflicts;
	}

	@Override
	public void terminate() {
		doTerminate(50);
	}

	/**
	 * Sets the flag at once and defers the work: after the delay the server is disposed and,
	 * unless allowSystemExit is false, the JVM exits with status 0.
	 */
	private void doTerminate(long delay) {
		terminateRequested = true;
		//terminate later
		Timer.getInstance().scheduleIn(delay, () -> {
			Dispose.dispose(srv);
			if(allowSystemExit) {
				System.exit(0);
			} else {
				log.warn("Unit test mode enabled, no System.exit called. Use -D" + ALLOW_SYSTEM_EXIT + "=true to prevent this.");
			}
		});
	}

	/**
	 * Removes failover from the environment, withdraws it from clients by publishing null, then
	 * terminates after 500 ms instead of the usual 50.
	 */
	public void detach() {
		srv.getEnvironment().removeFailover();
		publishFailover(null);
		doTerminate(500);
	}

	private void publishFailover(FailoverInfo failoverInfo) {
		// Both the context and the agent manager receive the same info; null clears it.
		srv.getContext().installFailover(failoverInfo, true);
		srv.getAgentManager().setFailoverInfo(failoverInfo);
	}

    private String getRequestedHostId() {
        return getRequestedHostId(srv.opt);
    }

    /**
     * Static so the setting can be read from options alone, without an instance.
     */
    public static String getRequestedHostId(CSOptions options) {
        return REQUESTED_HOST_ID.getString(options.getConfig());
    }

    /**
     * Lets tests keep the JVM alive through terminate and skip the reboot in validateLogin.
     */
    public void setAllowSystemExit(boolean allowSystemExit) {
        this.allowSystemExit = allowSystemExit;
    }
}
