/*
 * Connects an SOA context to an IBus bus and serves as the context's link for service
 * registration, discovery, authentication and failover. The constructor wires XML, binary and JSON
 * request handlers into one router and subscribes to the process, host and failover topics. For
 * clients it also hooks connect and disconnect callbacks, each paired with an AuthHandler. On each
 * client connection, onConnect parses the server's handshake map into a ServerData. Its admin ids
 * and protocol version then pick the target of each outgoing request and whether it goes as
 * binary, XML or JSON. The connected flag and serverData are shared between those callbacks and
 * the public methods, whose getters fall back to -1 or 0 until a handshake has arrived.
 */
package com.dorsavia.soa.impl.ibus.link;

import com.dorsavia.fmk2.util.DumpThreadUtil;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.SyncConnectionAdapter;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.ClientNameSpace;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.FailoverMgr2;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.soa.CS;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ResetPasswordResponse;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.ContextLink;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.FailoverInfoImpl;
import com.dorsavia.soa.impl.RemoteServiceInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ServiceAccessInfo;
import com.dorsavia.soa.impl.ibus.IbusData;
import com.dorsavia.soa.impl.ibus.ServiceAddress;
import com.dorsavia.soa.impl.ibus.link.ctrl.RemoteControlMgr;
import com.dorsavia.soa.impl.ibus.link.event.OnClientFileList;
import com.dorsavia.soa.impl.ibus.link.event.OnDepriveAccess;
import com.dorsavia.soa.impl.ibus.link.event.OnFailoverInfo;
import com.dorsavia.soa.impl.ibus.link.event.OnGetFileSlice;
import com.dorsavia.soa.impl.ibus.link.event.OnHostInfo;
import com.dorsavia.soa.impl.ibus.link.event.OnInvalidateClient;
import com.dorsavia.soa.impl.ibus.link.event.OnKillClient;
import com.dorsavia.soa.impl.ibus.link.event.OnNotifyServiceAccessBin;
import com.dorsavia.soa.impl.ibus.link.event.OnNotifyServiceAccessXML;
import com.dorsavia.soa.impl.ibus.link.event.OnProcessDown;
import com.dorsavia.soa.impl.ibus.link.event.OnThreadDump;
import com.dorsavia.soa.impl.ibus.link.req.IsResetPasswordActive;
import com.dorsavia.soa.impl.ibus.link.req.PublishProcessInfo;
import com.dorsavia.soa.impl.ibus.link.req.RequestServiceAccessBin;
import com.dorsavia.soa.impl.ibus.link.req.RequestServiceAccessXML;
import com.dorsavia.soa.impl.ibus.link.req.RequireServiceBin;
import com.dorsavia.soa.impl.ibus.link.req.RequireServiceXML;
import com.dorsavia.soa.impl.ibus.link.req.SendRestPasswordReq;
import com.dorsavia.soa.impl.ibus.link.req.TriggerInitiate;
import com.dorsavia.soa.impl.ibus.util.AsyncXmlRequest;
import com.dorsavia.soa.impl.ibus.util.BinRequests;
import com.dorsavia.soa.impl.ibus.util.IbusUtil;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonRequestSender;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.ibus.util.RequestRouter;
import com.dorsavia.soa.impl.ibus.util.XMLRequests;
import com.dorsavia.soa.impl.ibus.util.XMLSubscriber;
import com.dorsavia.soa.impl.proto.dto.Activate;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class IbusLink implements ContextLink {

    private final Log log;
    protected final SOAContextImpl ctx;
    private final boolean isServer;
    private final IBusClient bus;
    /**
     * Sent to the server as the "soaProtocol" login entry; the server's own protocol value comes
     * back in the handshake and is kept in ServerData.version.
     */
    private final int currentVersion = 3;
    /**
     * Stays null unless the bus is a BusConnection, in which case getReconnecter also returns
     * null.
     */
    private Reconnecter recon;
    private final AuthHandler authHandler;

    /**
     * Replaced as a whole on each connection; volatile so other threads see the latest handshake
     * without locking.
     */
    private volatile ServerData serverData;
    private FailoverMgr2 failoverManager;

    private final DumpThreadUtil dumpThreadUtil = new DumpThreadUtil(ManagementFactory.getThreadMXBean());

    /**
     * Set at the very end of onConnect and cleared on disconnect; publish and broadcast read it
     * before sending anything.
     */
    protected volatile boolean connected;

    @Deprecated
    private RemoteControlMgr remoteControlMgr;

    private final JsonRequestHandler jsonHandler;

    public IbusLink(final boolean isServer, final IBusClient bus, final String hostId, final SOAContextImpl ctx) {
        this.isServer = isServer;
        this.bus = bus;
        this.ctx = ctx;

        this.log = Logging.get(IbusLink.class, ctx.getProcessId());

        // The Reconnecter makes its connection attempts through a LoggingConnectable, so each
        // attempt logs the bus properties; its own settings come from the "reconnecter" namespace
        // of those same properties.
        if (bus instanceof BusConnection) {
            this.recon = new Reconnecter(new LoggingConnectable(bus, bus, log),
                    PropertiesUtils.filterNamespace(bus.getProperties(), "reconnecter"), false);
        }

        IbusUtil.setLogName(bus, "SOA-IBus:" + ctx.getProcessId());

        // requireNonNull stops construction early when the context has no process id, since that
        // id also names the log and the bus and is compared against incoming service
        // announcements.
        bus.addLoginData("processId", Objects.requireNonNull(ctx.getProcessId(), "processId not set"));
        bus.addLoginData("soaProtocol", currentVersion);
        if (hostId != null) {
            bus.addLoginData("hostId", hostId);
        }

        // request/response : we can use XML or BIN protocol
        XMLRequests xml = new XMLRequests(bus, ctx.getEventQueue(), "IBusLink");
        xml.add("NotifyServiceAccess", new OnNotifyServiceAccessXML(this));
        xml.add("DepriveAccess", new OnDepriveAccess(this));

        xml.add("InvalidateClient", new OnInvalidateClient(this));
        xml.add("KillClient", new OnKillClient(this));

        xml.add("ThreadDump", new OnThreadDump(this));
        xml.add("ClientFileList", new OnClientFileList(this));

        BinRequests bin = new BinRequests("IbusLink");
        bin.add(BinReqs.GET_FILE_SLICE, new OnGetFileSlice(this));
        bin.add(BinReqs.NOTIFY_SERVICE_ACCESS, new OnNotifyServiceAccessBin(this));

        jsonHandler = new JsonRequestHandler(bus, getContext().getEventQueue(), getClass().getSimpleName(), JsonUtils.MAPPER);
        jsonHandler.bind("/activate", (ThrowingFunction<Activate, Promise<String>>) this::onActivate);
        jsonHandler.bind("initiate", (ThrowingFunction<AcceptorService.Initiate, Promise<String>>) this::onInitiate);


        // A single router sends each incoming request to the XML, binary or JSON handler set, so
        // all three are filled in before the listener is installed.
        bus.setListener(new RequestRouter(xml, bin, jsonHandler));

        this.authHandler = new AuthHandler(this);
        // Only clients track connection state; on a server link onConnect never runs, so
        // serverData stays null and the getters keep returning their fallbacks.
        if (!isServer) {
            SyncConnectionAdapter con = new SyncConnectionAdapter(bus);
            con.onCnxConnected(this::onConnect, authHandler::onConnect);
            con.onCnxDisconnected(this::onDisconnect, authHandler::onDisconnect);
        }

        bus.subscribe("ProcessDown", new OnProcessDown(bus, ctx));
        bus.subscribe("HostInfo", new OnHostInfo(bus, ctx));
        bus.subscribe("Failover", new OnFailoverInfo(bus, ctx));
    }


    /**
     * Answers the JSON "/activate" request by lifting the context's suspended state, then replies
     * with an empty string.
     */
    private Promise<String> onActivate(Activate req) {
        log.info("Activating process " + ctx.getProcessId());
        ctx.setSuspended(false);
        return Promise.resolvedPromise("");
    }

    /**
     * Looks up the client host's address on this context's current network from the known host
     * info, then asks the port multiplexer to open a connection from here to the client's
     * listening service for the remote service named in the request.
     */
    private Promise<String> onInitiate(AcceptorService.Initiate req) throws Exception {
        log.info("Initiate connection to %s:%d for accessing %s", req.getClientHost(), req.getClientPort(), req.getRemoteService());
        String hostId = req.getClientHost();
        String address = ctx.getHostInfo(hostId).getAddressFromNetwork(ctx.getCurrentNetwork());
        ctx.getPortMultiplexer().initiate(address, req.getClientPort(), req.getClientListenService(), req.getRemoteService());
        return Promise.resolvedPromise("");
    }

    private void onDisconnect() {
        connected = false;
    }

    public Reconnecter getReconnecter() {
        return recon;
    }

    /**
     * Reads the handshake from the bus's server data and copies seed, connect time and session id
     * into the context. It then registers the root host under the network given by the bus
     * properties, or the current network when none is set. connected turns true only after all
     * this, so broadcast sees a connection only once serverData and the context are filled in.
     */
    private void onConnect() {
        serverData = new ServerData((Map<String, Object>) bus.getServerData());
        ctx.setSeed(serverData.seed);
        ctx.setConnectTime(serverData.connectTime);
        ctx.setSessionId(serverData.sessionId);

        String network = CS.NETWORK.get(new PtyConfig(bus.getProperties()), ctx.getCurrentNetwork());
        ctx.addHostInfo(new DefaultHostInfo("$ROOT_HOST", "$ROOT_HOST", network, ClientInfo.HOST.get(bus)), false);
        // Process info may not exist yet at connect time; publishProcessInfo can be called again
        // once it does.
        if(ctx.getProcessInfo() != null) {
            publishProcessInfo();
        }
        connected = true;
    }

    @Override
    public void publishProcessInfo() {
        int adminId = getAdminId();
        // -1 means no handshake has been received, so there is no admin endpoint to address yet.
        if (adminId != -1) {
            new PublishProcessInfo(adminId, ctx).send(bus);
        } else {
            log.info("Cannot publish process info yet");
        }
    }

    @Override
    public void publishHost(HostInfo host) {
        if (log.isDebugEnabled()) {
            log.debug("Publish host: " + host);
        }
        // Serialized with the platform default charset, as publishFailover does, whereas the
        // String publish overload encodes UTF-8.
        publish("HostInfo", host.toConfig().toXML("host").getBytes());
    }

    @Override
    public void publishFailover(FailoverInfo failoverInfo) {
        if (log.isDebugEnabled()) {
            log.debug("Publish failover: " + failoverInfo);
        }
        publish("Failover", FailoverInfo.toXML(failoverInfo).getBytes());
    }

    /**
     * While disconnected the data is dropped without any signal, and an IOException is logged
     * rather than thrown. The String overload below neither checks the connection nor catches
     * anything.
     */
    protected void publish(String topic, byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("Publishing %s: %s", topic, new String(data).trim());
        }
        try {
            if (isConnected()) {
                bus.publish(topic, data);
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void locate(String type) {
        locateByTopic(type);
    }

    @Override
    public void locateAll() {
        // Uses the empty topic under the same "ServiceInfo/" namespace instead of a specific type.
        locateByTopic("");
    }

    @Override
    public boolean isClient() {
        return !isServer;
    }

    @Override
    public boolean isServer() {
        return isServer;
    }

    /**
     * Subscribes once per topic under the "ServiceInfo/" namespace, so a repeated call for a topic
     * that is already subscribed does nothing. Each received message either marks the end of the
     * initial snapshot for that topic or becomes a RemoteServiceInfo handed to the context. Any
     * exception raised while subscribing is logged, not rethrown.
     */
    private void locateByTopic(final String topic) {
        try {
            ClientNameSpace ns = bus.getNameSpace("ServiceInfo/");
            if (!ns.isSubscribed(topic)) {
                ns.subscribe(topic, new XMLSubscriber(bus, ctx.getEventQueue()) {
                    @Override
                    protected void handle(int from, Config msg) {
                        if (log.isDebugEnabled()) {
                            log.debug("Received instance info " + msg);
                        }
                        // Skip instances published by this process itself
                        if (ctx.getProcessId().equals(msg.getString("processId"))) {
                            return;
                        }
                        // A message flagged snapshotEnd reports only the topic, not a service.
                        if (msg.getBoolean("snapshotEnd"))
                            ctx.onServiceInfoSnapshotEnd(topic);
                        else
                            ctx.onServiceInfo(RemoteServiceInfo.create(msg, ctx));
                    }
                });
            }
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    public Promise<String> broadcast(ServiceInfo info) {
        // Broadcasting needs a live connection and known process info, otherwise it throws. Only
        // shared services are sent to the admin; any other service resolves at once with an empty
        // string.
        if (!connected) {
            throw new RuntimeException("Not connected while broadcasting " + info);
        }
        if(ctx.getProcessInfo() == null) {
            throw new IllegalStateException("Trying to broadcast service without ProcessInfo");
        }
        if (info.isShared()) {
            return new AsyncXmlRequest(bus, getAdminId(), "broadcastServiceInfo", info.toXML()).send();
        }
        return Promise.resolvedPromise("");
    }

    @Override
    public Promise<String> preRegister(ServiceInfo info) {
        return request("/preRegister", new ServiceAddress(info), String.class);
    }

    /**
     * Addresses the admin's JSON endpoint from the current handshake, so it relies on serverData
     * having been received.
     */
    protected <R> Promise<R> request(String url, Object request, Class<R> respClass) {
        return new JsonRequestSender<>(bus, serverData.adminJsonId, url, request, respClass, JsonUtils.MAPPER)
                .send();
    }

    @Override
    public void connect() {
        // A ConnectionException is swallowed; callers learn the outcome only through the
        // connection callbacks or isConnected.
        try {
            bus.connect();
        } catch (ConnectionException e) {
            // ignored
        }
    }

    @Override
    public void disconnect() {
        try {
            bus.disconnect();
        } catch (ConnectionException e) {
            // ignored
        }
    }

    @Override
    @Deprecated
    public void enableRemoteControl(File rootDir) {
        ProcessRun run = ctx.getRunInfo();
        // The run info's process id takes priority over the context's. The manager becomes the
        // bus's socket acceptor and shares this link's JSON handler.
        String processId = run != null ? run.getProcessId() : ctx.getProcessId();
        remoteControlMgr = new RemoteControlMgr(processId, run, rootDir, jsonHandler);
        bus.setSocketAcceptor(remoteControlMgr);
    }

    @Deprecated
    public RemoteControlMgr getRemoteControl() {
        if (remoteControlMgr == null) {
            throw new IllegalStateException("Remote control not enabled");
        }
        return remoteControlMgr;
    }

    @Override
    public Promise<User> checkPassword(final char[] password) {
        return authHandler.checkPassword(password);
    }

    @Override
    public Promise<User> updatePassword(final String login, final char[] oldPassword, final char[] newPassword) {
        return authHandler.updatePassword(login, oldPassword, newPassword);
    }

    @Override
    public Promise<User> authenticateUser(final String login, final char[] password) {
        return authHandler.authenticateUser(login, password);
    }

    @Override
    public Promise<ResetPasswordResponse> sendResetPassword(String login) {
        return request("SendResetPassword", new SendRestPasswordReq(login), ResetPasswordResponse.class);
    }

    @Override
    public Promise<Boolean> isResetPasswordActivated() {
        // The admin replies with text; only a case-insensitive "true" maps to true, and any other
        // reply maps to false.
        return request("checkSendResetPasswordActive", new IsResetPasswordActive("msg"), String.class).thenCompose(res ->
                Promise.resolvedPromise(res.equalsIgnoreCase("true"))
        );
    }

    @Override
    public Promise<String> authenticateWithToken(final String token) {
        return authHandler.authenticateWithToken(token);
    }

    @Override
    public Promise<ServiceInfo> requireService(final String type, final String name, final long timeout) {
        // Clients first subscribe to the instance topic for this type and name, so that the
        // service's announcements reach the context.
        if (isClient()) {
            locateByTopic(IbusData.instanceTopic(type, name));
        }
        // Server protocol 2 and above gets the binary request on the binary admin id. Older or
        // unknown versions, including 0 before any handshake, get XML on the plain admin id.
        if(getServerVersion() >= 2) {
            return Promise.compose(() -> new RequireServiceBin(this, getAdminBinId(), type, name, timeout).exec());
        } else {
            return new RequireServiceXML(this, getAdminId(), type, name, timeout).exec();
        }
    }

    protected void publish(final String topic, final String xml) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Publishing %s: %s", topic, xml.trim());
        }
        bus.publish(topic, xml.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Promise<ServiceAccessInfo> requestServiceAccess(final ServiceInfo service, final FrontEndInfo protocol) {
        // The binary form here needs protocol 3, one above requireService's threshold; a version 2
        // server therefore still gets the XML request.
        if (getServerVersion() >= 3) {
            return Promise.compose(() -> new RequestServiceAccessBin(ctx, getAdminBinId(), service, protocol).exec());
        } else {
            RequestServiceAccessXML req = new RequestServiceAccessXML(ctx, getAdminId(), service, protocol);
            req.send(bus);
            return req.promise;
        }
    }

    @Override
    public void installFailover(final Properties backupInfo) {

        // Acceptor contexts never install failover.
        if (ctx.isAcceptor()) {
            return;
        }

        Properties info = bus.getProperties();

        // An installed manager is kept only when the new backup properties match the bus's current
        // ones; otherwise it is disposed. A null argument therefore only uninstalls.
        if (failoverManager != null) {
            if (backupInfo == null || !FailoverInfoImpl.backupPropertiesEquals(info, backupInfo)) {
                log.info("Uninstall failover");
                Dispose.dispose(failoverManager);
                failoverManager = null;
            } else {
                // no failover change, do nothing
                return;
            }
        }

        if (backupInfo == null) {
            return;
        }

        // Backup entries are merged into the bus's own Properties object, so they stay in its
        // configuration; the identity check avoids merging a map into itself.
        if (info != backupInfo) {
            info.putAll(backupInfo);
        }

        failoverManager = new FailoverMgr2(bus, info);
        log.info("Setup SOA failover with info=" + info);
    }

    @Override
    public Object getLoginData(final String key) {
        // Login entries are stored in the server data under a "__user__" prefix; for example, key
        // "name" reads "__user__name".
        return bus.getServerData().get("__user__" + key);
    }

    @Override
    public void triggerInitiate(AcceptorService.Initiate query) {
        // Fire and forget: a failure is only logged.
        request("initiate", new TriggerInitiate(query), String.class).fail(log::error);
    }

    @Override
    public void whenAuthenticated(Runnable runnable) {
        this.authHandler.whenAuthenticated(runnable);
    }

    @Override
    public void whenAuthenticationLost(Runnable runnable) {
        this.authHandler.whenAuthenticationLost(runnable);
    }

    @Override
    public boolean isAuthenticated() {
        return authHandler.isAuthenticated();
    }

    public IBusClient getBus() {
        return bus;
    }


    /**
     * Disposes the failover manager, if any, then closes the bus before disposing it and then the
     * reconnecter, which may be null.
     */
    @Override
    public void dispose() throws Exception {
        Dispose.dispose(failoverManager);
        failoverManager = null;
        Close.close(bus);
        Dispose.dispose(bus);
        Dispose.dispose(recon);
    }

    /**
     * These three getters return -1 until a handshake has been received.
     */
    public long getSessionToken() {
        return serverData != null ? serverData.sessionToken : -1;
    }

    public int getAdminId() {
        return serverData != null ? serverData.adminId : -1;
    }

    public int getAdminBinId() {
        return serverData != null ? serverData.adminBinId : -1;
    }


    public SOAContextImpl getContext() {
        return ctx;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Catches Throwable so that a failing dump never propagates to the caller; the dump is logged
     * at warn level and also written to a file.
     */
    public void performThreadDump() {
        try {
            StringBuilder sb = new StringBuilder();
            dumpThreadUtil.logStacks(sb);
            String dump = sb.toString();

            log.warn(dump);
            writeThreadDump(dump);

        } catch (Throwable e) {
            log.warn("Error while performing thread dump", e);
        }
    }

    public void writeThreadDump(String dump) {
        // The file name is "jstack-", then the run id and a dash when the run id is positive, then
        // the time as yyyyMMdd-HHmm-ss, then ".tdump"; with run id 7 the prefix becomes
        // "jstack-7-". Files.write replaces any existing file of the same name in the run
        // directory.
        String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());
        try {
            java.io.File runDir = new java.io.File(ctx.getRunDir());
            String prefix = "jstack-";
            if (ctx.getRunInfo() != null) {
                int runId = ctx.getRunInfo().getId();
                if (runId > 0) {
                    prefix = prefix + runId + "-";
                }
            }

            Files.write(runDir.toPath().resolve(prefix + date + ".tdump"), dump.getBytes());
        } catch (IOException e) {
            log.error(e);
        }
    }

    public int getServerVersion() {
        // 0 before any handshake, which selects the XML paths in requireService and
        // requestServiceAccess.
        return serverData == null ? 0 : serverData.version;
    }

    public long getTokenMaxAgeMillis() {
        // Before any handshake the fallback is 10 hours; a handshake without "TokenMaxAge" gets
        // ServerData's 2-day default instead.
        return serverData == null ? TimeUnit.HOURS.toMillis(10) : serverData.tokenMaxAge;
    }
}
