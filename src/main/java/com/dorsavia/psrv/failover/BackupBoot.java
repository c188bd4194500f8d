/*
 * Runs once when a backup boots: connects to the main and, in postConnect, compares the main's
 * environment name and PSRV version with the local ones. A different environment is persisted, a
 * missing PSRV jar is fetched over a peer socket, and any change leads to a reboot.
 * firstConnection drives this synchronously by connecting, then waiting on done for the list of
 * actions, then disposing the connection. The list is null when connecting fails.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectableLagDetector;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.netutils.tcp.mplex.TCPConnector;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.hint.manager.ScriptInstaller;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.PropertiesUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * This class is used on the backup server at boot time to connect to the main
 * server and align the environment name and PSRV version with it, downloading
 * the PSRV jar and rebooting if needed.
 */
public class BackupBoot extends DefaultConnectable {

    private static final Log log = Logging.get(BackupBoot.class);

    public final BusConnection bus;
    /**
     * Completed with the actions from postConnect, or with null by firstConnection when connect
     * throws.
     */
    private CompletableFuture<List<String>> done = new CompletableFuture<>();
    private final ScriptInstaller scriptInstaller;
    private final CSOptions opt;

    public BackupBoot(PsrvBoot boot, ScriptInstaller scriptInstaller) {
        this.opt = boot.opt;
        // A null main host means this is the main PSRV, so the boot connection is refused.
        if (opt.getMainHost() == null) {
            throw new IllegalStateException("Cannot run backup boot on MAIN psrv");
        }
        this.scriptInstaller = scriptInstaller;
        String masterHost = opt.getMainHost();
        int masterPort = opt.getMainPort();
        // The port is compared as a string with the default HTTP port value; a match is only
        // warned about.
        if (Integer.toString(masterPort).equals(Settings.HTTP_PORT.getDefaultValue())) {
            log.warn(
                    "Option -mainPort is set to default HTTP port (%s). Probable error: should be set to the main PSRV agent port.",
                    masterPort);
        }
        String requestedHostId = FailoverManager.getRequestedHostId(opt);

        bus = (BusConnection) IBusFactory.createClient(opt.getAppContext(), masterHost, masterPort);
        if (opt.getMainHost() != null) {
            bus.addLoginData("mainHost", opt.getMainHost());
        }
        bus.addLoginData("backupPort", opt.getAgentPort());
        bus.addLoginData("backupHttpPort", opt.getHttpPort());
        if (requestedHostId != null) {
            bus.addLoginData("requestedHostId", requestedHostId);
        }
        bus.setTCPConnector(new TCPConnector(opt.getAppContext(), "failover", false));
    }

    @Override
    protected void doConnect() throws Exception {
        // Added here rather than in the constructor, so each attempt sends the values current at
        // that time.
        bus.addLoginData("backupEnv", opt.getEnvironment());
        bus.addLoginData("backupPsrvVersion", opt.getPsrvVersion());
        // The connection lag detector gets a 10s delay.
        bus.configureConnectionLagDetection(PropertiesUtils.create(ConnectableLagDetector.DELAY, "10s"));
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
        // srvId names the main as peer for the jar socket; mainEnv and mainPsrvVersion are
        // compared with the local values below.
        int srvId = (Integer) bus.getServerLoginData("srvId");
        String mainEnv = (String) bus.getServerLoginData("mainEnv");
        String psrvVersion = (String) bus.getServerLoginData("mainPsrvVersion");
        log.debug("Get server login data: " + bus.getServerData());
        // Without the main's version nothing can be compared, so postConnect stops here.
        if (psrvVersion == null) {
            throw new IllegalStateException(
                    "No psrv version provided by main server. Make sure peer PSRV is up-to-date.");
        }
        List<String> actions = new ArrayList<>();
        String currentPsrv = scriptInstaller.getCurrentPsrvVersion();
        // Objects.equals also treats a null main env as different from a set one; e.g. a main env
        // of prod is written to config, persisted and recorded as env=prod.
        if (!Objects.equals(mainEnv, opt.getEnvironment())) {
            opt.getConfig().set(CSOptions.ENV, mainEnv);
            opt.updateAndPersist(opt.toConfig());
            actions.add("env=" + mainEnv);
        }
        // Download new PSRV Version if required.
        if (!Objects.equals(psrvVersion, currentPsrv) && maybeDownload(bus, srvId, psrvVersion)) {
            actions.add("download=" + psrvVersion);
        }
        // reboot when the environment or the PSRV version changed
        if (!actions.isEmpty() && !PsrvSysProps.NO_REBOOT) {
            scriptInstaller.reboot(psrvVersion);
            actions.add("reboot=" + psrvVersion);
        }
        // done is completed after the reboot call returns, so firstConnection receives the list.
        done.complete(actions);
    }

    public List<String> firstConnection() {
        log.info("This is the boot connection to the main PSRV. Retrieving peer env name and PSRV version.");

        try {
            log.info("Connecting to main PSRV on " + getProperties());
            connect();
        } catch (ConnectionException e) {
            log.warn("Connection to main PSRV failed.");
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
            // Completing with null keeps the wait below from blocking after a failed connect.
            done.complete(null);
        }
        try {
            List<String> actions = done.get();
            log.info("To replicate main PSRV, used actions=" + actions);
            return actions;
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        } finally {
            // The connection is disposed whether or not the wait succeeded, since it serves only
            // this first exchange.
            Dispose.dispose(this);
        }
    }

    @Override
    public boolean isConnected() {
        return bus.isConnected();
    }

    private boolean maybeDownload(IBusClient bus, int peerId, String psrvVersion) {
        String toDownload = psrvVersion;
        // An installed version needs no download, so false is returned and no download action is
        // added.
        if (scriptInstaller.getPsrvVersions().contains(psrvVersion)) {
            log.info("Version already available: " + psrvVersion);
            toDownload = null;
        }
        try {
            if (toDownload != null) {
                P2PSocket s = bus.createSocket(peerId, null);
                OutputStream outputStream = s.getOutputStream();
                log.info("Asking psrvJar");
                // The PSRV_JAR code is written first as the request; the socket's input stream is
                // then handed to uploadPsrvJar.
                outputStream.write(FOConst.PSRV_JAR);
                log.info("Requesting psrvJar " + toDownload);
                scriptInstaller.uploadPsrvJar(toDownload, s.getInputStream());
            }
        } catch (Exception e) {
            // Any failure is logged and turned into false, so the version mismatch alone adds no
            // action and causes no reboot.
            log.error("Error while downloading and rebooting psrv", e);
            return false;
        }
        return toDownload != null;
    }
}
