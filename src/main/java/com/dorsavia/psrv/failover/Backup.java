/*
 * Runs on the backup side as a reconnecting bus client of the master. The constructor fills login
 * data and registers command handlers keyed by a one-byte id. After a connection, postConnect
 * syncs last run ids, pushes the git environment to the peer's incoming branch, asks for a repo
 * sync and starts receiving jars in the background. The srvId read at login is the target of every
 * later socket and command, so postConnect sets it before pushToIncoming. waitPostConnectReady
 * blocks callers until that jar receive ends.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.netutils.tcp.mplex.TCPConnector;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.handler.PubRunInfo;
import com.dorsavia.psrv.agent.handler.Status;
import com.dorsavia.psrv.failover.handler.PushJars;
import com.dorsavia.psrv.failover.handler.RebootPeer;
import com.dorsavia.psrv.failover.handler.SyncAuthToken;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.appctx.AppContext;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

/**
 * This class is used on the backup server to manage the connection to the
 * master.<br/>
 * 1) Handles the master's login message<br/>
 * 2) Creates a {@link BackupSlave} to wait for instructions from the master
 */
public class Backup extends DefaultConnectable implements DataListener {
    private static final Log log = Logging.get(Backup.class);

    public final BusConnection bus;
    private final BackupSlave backupSlave;
    /**
     * Filled by addCommand in the constructor; onData picks a handler by the first byte of each
     * message.
     */
    private final IntMap<Command<?>> commands = new BufferedIntMap<>(0, 128);
    private final ProcessServer srv;
    private final boolean main;
    /**
     * Peer id from the server login data; it stays 0 until postConnect has run.
     */
    private int srvId;
    /**
     * Completed once, with the jar receive outcome or at once when jar sync is off; later
     * completions have no effect, so waiters only ever see the first result.
     */
    private final CompletableFuture<Void> postConnectReceive = new CompletableFuture<>();

    public Backup(FailoverManager mgr, ProcessServer srv, String masterHost, int masterPort,
            String requestedHostId, boolean main) {
        this.srv = srv;
        AppContext ctx = srv.getContext().getAppContext();
        // Connection settings to the master, with a 5m timeout.
        Properties info = PropertiesUtils.create(
                CltPI.HOST, masterHost,
                CltPI.PORT, masterPort,
                CltPI.TIMEOUT, "5m");

        // These are added after the defaults, so any of them with the same key as a default wins.
        Properties tweak = PropUtils.filterProps(System.getProperties(), "failover.clt.", true);
        info.putAll(tweak);
        bus = (BusConnection) IBusFactory.createClient(ctx, info);
        backupSlave = new BackupSlave(mgr.repositories, main);
        this.main = main;


        // The login data tells the master how to reach this backup and which runs it knows; the
        // switch time and active role go only when a switch was recorded.
        if (srv.opt.getMainHost() != null) {
            bus.addLoginData("mainHost", srv.opt.getMainHost());
        }
        bus.addLoginData("backupPort", srv.opt.getAgentPort());
        bus.addLoginData("backupHttpPort", srv.opt.getHttpPort());
        bus.addLoginData("lastRuns", srv.getAgentManager().getPersist().getLastRunIds());
        EnvInfo envInfo = srv.getEnvironment().getInfo();
        Instant lastSwitchTime = envInfo.getLastSwitchTime();
        if (lastSwitchTime != null) {
            bus.addLoginData("lastSwitchTimestamp", lastSwitchTime.toString());
            bus.addLoginData("activeRole", envInfo.getActiveRole());
        }
        if (requestedHostId != null) {
            bus.addLoginData("requestedHostId", requestedHostId);
        }

        bus.setTCPConnector(new TCPConnector(ctx, "failover", false));
        // Sockets opened towards this client by the master are handed to backupSlave.
        bus.setSocketAcceptor(backupSlave);

        // bus commands

        BusAgentManager agentManager = srv.getAgentManager();
        addCommand(new PubRunInfo(agentManager));
        addCommand(new Status(agentManager));
        addCommand(new SyncAuthToken((ServerIbusLink) srv.getContext().getServerLink()));
        addCommand(new PushJars(this));
        addCommand(new RebootPeer(this));

        // Peer data goes to onData, and every connection event notifies the failover manager.
        bus.setListener(this);

        bus.addConnectionListener(event -> mgr.fireStatusChange());
    }

    private void addCommand(Command<?> cmd) {
        commands.put(cmd.getId(), cmd);
    }

    private Command<?> getCommand(int id) {
        Command<?> cmd = commands.get(id);
        // An unknown id throws, which onData catches and logs.
        if (cmd == null) {
            throw new RuntimeException("Invalid command: " + id);
        }
        return cmd;
    }

    @Override
    protected void doConnect() throws Exception {
        bus.connect();
    }

    @Override
    protected void doCleanUp() throws Exception {
        bus.disconnect();
    }

    @Override
    public Properties getProperties() {
        return bus.getProperties();
    }

    @Override
    public void dispose() throws Exception {
        super.dispose();
    }

    @Override
    protected void postConnect() throws Exception {
        // The master's last run ids, when sent, are merged into local persistence before anything
        // is pushed.
        Map<String, Integer> lastRuns = (Map<String, Integer>) bus.getServerLoginData("mainLastRuns");
        if (lastRuns != null) {
            srv.getAgentManager().getPersist().synchronizeLastRunIds(lastRuns);
        }
        // Unboxing throws if no srvId was sent, which stops postConnect before any push.
        srvId = (Integer) bus.getServerLoginData("srvId");
        pushToIncoming();
        sendSyncRepo();
        if (!PsrvSysProps.NO_SYNC_JARS) {
            // Jar sync runs asynchronously so postConnect does not wait for it; success or failure
            // is forwarded to postConnectReceive.
            receiveJars()
                    .whenComplete((r, t) -> {
                        if (t != null) {
                            postConnectReceive.completeExceptionally(t);
                        } else {
                            postConnectReceive.complete(r);
                        }
                    });
        } else {
            postConnectReceive.complete(null);
        }

    }

    /**
     * Pushes the repository to the server using the incoming branch. When
     * running as main, rejects the connection if the remote environment was
     * outdated or in conflict.
     */
    private void pushToIncoming() throws ConnectionException {
        Git git = srv.getEnvironment().gt().git();
        try {
            ObjectId head = git.getRepository().resolve("HEAD");
            // An unborn or zero HEAD means an empty repository, so nothing is pushed.
            if (head == null || ObjectId.zeroId().equals(head.toObjectId())) {
                return;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        P2PSocket s = bus.createSocket(srvId, null);
        // if repo is already up-to-date, push will do nothing, returned RemoteRefUpdate
        // status == UP_TO_DATE
        PushResult result = backupSlave.push(FOConst.GIT_ENV, s);
        RemoteRefUpdate remoteUpdate = null;
        try {
            String fullBranch = git.getRepository().getFullBranch();
            // The push result is looked up under the current branch moved into refs/incoming/,
            // e.g. refs/heads/master becomes refs/incoming/master.
            String remoteRef = (fullBranch.replace("refs/heads/", "refs/incoming/"));
            remoteUpdate = result.getRemoteUpdate(remoteRef);
        } catch (IOException e) {
            // If the branch cannot be read, remoteUpdate stays null and the checks below are
            // skipped.
            log.warn("unable to get current branch");
        }
        // Only the main side judges the result: OK means the peer had to take our commits, so the
        // connection is refused to take over; a conflict rejection also terminates failover.
        // UP_TO_DATE and other statuses let the connection proceed.
        if (main && remoteUpdate != null) {
            if (remoteUpdate.getStatus() == RemoteRefUpdate.Status.OK) {
                log.warn("we are connected to a PSRV with outdated environment, rejecting connection to take over");
                throw new ConnectionException("Remote env is out of date", ConnectionException.CONNECTION_REFUSED);
            }
            if (remoteUpdate.getStatus() == RemoteRefUpdate.Status.REJECTED_OTHER_REASON
                    && "conflict".equals(remoteUpdate.getMessage())) {
                log.warn(
                        "Environment conflict between main and backup. Please relaunch the platform and resolve the conflict on the main server.");
                srv.getFailoverManager().terminate();
                throw new ConnectionException("Remote env conflict", ConnectionException.CONNECTION_REFUSED);
            }
        }
    }

    public CompletableFuture<Void> receiveJars() {
        return CompletableFuture.runAsync(() -> {
            // Any exception from receiveFiles fails the returned future instead of reaching the
            // caller directly.
            new SyncJars(srv).receiveFiles(bus, srvId, 100);
        });
    }

    public void reboot() throws Exception {
        log.info("Reboot requested by peer.");
        srv.getScriptInstaller().reboot(null);
    }

    public void waitPostConnectReady() throws ExecutionException, InterruptedException {
        log.info("Waiting for connection to other PSRV");
        // If the jar receive failed, get throws ExecutionException wrapping its cause.
        postConnectReceive.get();
        log.info("Waiting for connection to other PSRV: done");
    }

    public String getMasterUrl() {
        return (String) bus.getServerLoginData("masterUrl");
    }

    @Override
    public boolean isConnected() {
        return bus.isConnected();
    }

    @Override
    public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) {
        try {
            // The first byte selects the command and the rest of the slice is its payload; any
            // failure, including an unknown id, is only logged so the listener keeps running.
            getCommand(data[off]).exec(data, off + 1, len - 1);
        } catch (Throwable t) {
            log.error(t, t);
        }
    }

    @Override
    public void onRequest(int reqId, int peerId, byte[] data, int off, int len, boolean isCopy) {
        log.warn("request not supported");
    }

    @Override
    public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) {
        log.warn("publish not supported");
    }

    public void start() {
        Reconnecter.create(this, true);
    }

    public BackupSlave getBackupSlave() {
        return backupSlave;
    }

    public void sendTerminate() throws IOException {
        sendCmd(CSConst.CMD_TAKE_OVER);
    }

    public void sendSyncRepo() throws IOException {
        sendCmd(CSConst.CMD_SYNC_REPO);
    }

    private void sendCmd(int cmd) throws IOException {
        // A command is a 32-byte buffer with the command id in the first byte and zeros after it.
        byte[] buf = new byte[32];
        buf[0] = (byte) cmd;
        bus.sendToPeer(srvId, buf);
    }
}
