/*
 * Runs the server side of the SOA bus: it wraps an ibus Server, answers its login checks, keeps
 * one SOASession per connected process and serves XML, binary and JSON admin requests through
 * three local admin clients. The constructor binds all request handlers and registers its own
 * process as the first session. Sessions are held in two maps, by process id and by bus id, which
 * are always updated together under this object's monitor. Service locations go out on
 * ServiceInfo/ topics, auth tokens live in a map that setPersistence can swap for a file-backed
 * one, and PermAPI events re-check which services each authenticated user may still use.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.event.EventListenerList;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.UserLoggedOutException;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.LoginChecker;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.ServerNameSpaceImpl;
import com.dorsavia.ibus.srv.SubscriptionListener;
import com.dorsavia.ibus.srv.publisher.TopicPublisher;
import com.dorsavia.io.PersistentMap;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.AccessRestrictionFactory;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.ResetPasswordResponse;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceLocationEvent;
import com.dorsavia.soa.ServiceLocationSubscriber;
import com.dorsavia.soa.UserCredentials;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.auth.user.impl.SPAccessRestriction;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.impl.RemoteProcessInfo;
import com.dorsavia.soa.impl.RemoteServiceInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.SOAServerListener;
import com.dorsavia.soa.impl.SeedGenerator;
import com.dorsavia.soa.impl.UserCredentialsImpl;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.IbusData;
import com.dorsavia.soa.impl.ibus.ServiceAddress;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.event.NotifyServiceAccessMessage;
import com.dorsavia.soa.impl.ibus.link.req.SendRestPasswordReq;
import com.dorsavia.soa.impl.ibus.link.req.TriggerInitiate;
import com.dorsavia.soa.impl.ibus.srv.event.OnAuthWithPassBin;
import com.dorsavia.soa.impl.ibus.srv.event.OnAuthWithTokenBin;
import com.dorsavia.soa.impl.ibus.srv.event.OnAuthWithTokenXML;
import com.dorsavia.soa.impl.ibus.srv.event.OnRequestServiceAccessBin;
import com.dorsavia.soa.impl.ibus.srv.event.OnRequestServiceAccessXML;
import com.dorsavia.soa.impl.ibus.srv.event.OnRequireServiceBin;
import com.dorsavia.soa.impl.ibus.srv.event.OnUpdatePassBin;
import com.dorsavia.soa.impl.ibus.srv.req.ClientFileList;
import com.dorsavia.soa.impl.ibus.srv.req.DepriveServiceAccess;
import com.dorsavia.soa.impl.ibus.srv.req.InvalidateClient;
import com.dorsavia.soa.impl.ibus.srv.req.KillClient;
import com.dorsavia.soa.impl.ibus.srv.req.NotifyServiceAccessBin;
import com.dorsavia.soa.impl.ibus.srv.req.NotifyServiceAccessXML;
import com.dorsavia.soa.impl.ibus.srv.req.RequestFileSlice;
import com.dorsavia.soa.impl.ibus.srv.req.ThreadDump;
import com.dorsavia.soa.impl.ibus.util.BinRequests;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonRequestSender;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.soa.impl.ibus.util.XMLRequests;
import com.dorsavia.soa.impl.proto.dto.Activate;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.soa.impl.proto.dto.GetClientRuns;
import com.dorsavia.soa.util.idgen.IdUtil;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.RandomUtil;
import com.dorsavia.util.persist.PersistencePI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class SOABus implements LoginChecker, ClientConnectionListener, SubscriptionListener {
    /**
     * Token lifetime in milliseconds, taken from the soa.tokenMaxAge system property with 3600000
     * (one hour) as fallback; it seeds tokenMaxAge, which every login reply carries.
     */
    private static final long DEFAULT_TOKEN_MAX_AGE = Long.getLong("soa.tokenMaxAge", 3600000L);

    private static final Log log = Logging.get(SOABus.class);
    /**
     * Receives the XML requests registered in the constructor and publishes host, failover and
     * ProcessDown messages to peers.
     */
    private final LocalClient admin;
    /**
     * Serves the JSON handlers bound in the constructor and sends outgoing JSON requests through
     * request().
     */
    private final LocalClient adminJson;

    /**
     * Receives the binary requests registered in binRequests.
     */
    private final LocalClient adminBin;
    private final BinRequests binRequests;
    private final SOAContextImpl ctx;
    /**
     * Base map copied into every login reply by validateLogin; holds the three admin client ids
     * plus any "__user__" entries added by addLoginData.
     */
    private final HashMap<String, Object> cnxData;
    /**
     * Namespace under "ServiceInfo/": topic "" carries every service, a topic named after a type
     * carries that type, and IbusData.instanceTopic carries a single instance.
     */
    private final ServerNameSpaceImpl nsServiceInfo;
    private final Server srv;
    private final int internalClientId;
    private final EventListenerList<SOAServerListener> listeners =
            EventListenerList.create(SOAServerListener.class);
    private final SeedGenerator seedGenerator = new SeedGenerator();

    /**
     * Indexed by process id; kept in step with sessionsByBusId by addSession and
     * clientDisconnected.
     */
    private final Map<String, SOASession> sessionsByProcessId = new HashMap<>();
    /**
     * Allowed host per process id; while null, validateLogin does no host check.
     */
    private Map<String, String> processToHostMapping;

    private final IntMap<SOASession> sessionsByBusId = new IntHashMap3<>();

    /**
     * Keyed by process id, so a process holds one token at a time; a Hashtable until
     * setPersistence installs a PersistentMap.
     */
    private Map<String, AuthToken> authTokens = new Hashtable<>();
    /**
     * When false, checkAuthentication lets sessions without auth info through.
     */
    private boolean mustAuthenticate;
    /**
     * Only its low ten bits reach clients, see validateLogin.
     */
    private final AtomicInteger sessionIdCounter = new AtomicInteger();
    /**
     * Filled lazily by getPermAPI; null until the first call.
     */
    private PermAPI permApi;
    private Consumer<AuthToken> authTokenListener = null;
    private final ObjectMapper mapper = SOASrvMapper.createMapper();
    /**
     * Protocol version announced at login; sendNotifyServiceAccess compares a container's version
     * against 3 to choose between XML and binary.
     */
    private int currentVersion = 3;
    private long tokenMaxAge = DEFAULT_TOKEN_MAX_AGE;

    public SOABus(SOAContextImpl ctx, Properties info) throws Exception {
        // Adds defaults for async flush, server enable and expired-data keeping to the caller's
        // properties before the Server is built from them.
        info = PropertiesUtils.merge(info,
                PropertiesUtils.create(SrvPI.CLIENT_TCP_ASYNC_FLUSH_HIGH_THROUGHPUT, false,
                        SrvPI.KEY_ENABLE, true,
                        PersistencePI.KEEP_EXPIRED_DATA, -1));
        srv = new Server(ctx.getAppContext(), info);
        // This object becomes the login checker and the connection and subscription listener, so
        // validateLogin, clientConnected, clientDisconnected and subscriptionEvent are all driven
        // by srv.
        srv.setLoginChecker(this);
        srv.addClientConnectionListener(this);
        srv.addSubscriptionListener(this);
        this.ctx = ctx;
        // Three separate local clients, one per wire format, each with its own listener set below.
        admin = srv.getLocalClient(true);
        adminJson = srv.getLocalClient(true);
        adminBin = srv.getLocalClient(true);
        cnxData = new HashMap<>();
        // Clients learn the admin ids from the login reply, since cnxData is copied into it.
        cnxData.put("adminId", admin.getId());
        cnxData.put("adminBinId", adminBin.getId());
        cnxData.put("adminJsonId", adminJson.getId());


        nsServiceInfo = srv.getNameSpace("ServiceInfo/");


        // XML requests are dispatched by name on the context event queue; the two method-reference
        // handlers that take a peer id look the caller's session up from it.
        XMLRequests requests = new XMLRequests(
                admin, ctx.getEventQueue(), getClass().getSimpleName());
        requests.add("RequireService", this::onRequireServiceXML);
        requests.add("AuthUser", this::onAuthPasswordXML);
        requests.add("UpdatePassword", this::onUpdatePassXML);
        requests.add("AuthToken", new OnAuthWithTokenXML(this));
        requests.add("ServiceInfo", this::onServiceInfo);
        requests.add("ProcessInfo", this::onProcessInfo);
        requests.add("RequestServiceAccess", new OnRequestServiceAccessXML(this));

        admin.setListener(requests);

        // Binary handlers receive this object and call back into it, for example getSession and
        // sendNotifyServiceAccess.
        binRequests = new BinRequests(getClass().getSimpleName());
        binRequests.add(BinReqs.REQ_REQUIRE_SERVICE, new OnRequireServiceBin(this));
        binRequests.add(BinReqs.AUTH_WITH_PASSWORD, new OnAuthWithPassBin(this));
        binRequests.add(BinReqs.AUTH_WITH_TOKEN, new OnAuthWithTokenBin(this));
        binRequests.add(BinReqs.UPDATE_PASSWORD, new OnUpdatePassBin(this));
        binRequests.add(BinReqs.REQ_REQUEST_SERVICE_ACCESS, new OnRequestServiceAccessBin(this));
        adminBin.setListener(binRequests);


        // JSON handlers return promises; their results or failures become the replies to the
        // calling peer.
        JsonRequestHandler h =
                new JsonRequestHandler(
                        adminJson, ctx.getEventQueue(),
                        getClass().getSimpleName(),
                        mapper
                );
        h.bind("/preRegister", (ThrowingFunction<ServiceAddress, Promise<String>>) this::onPreRegister);
        h.bind("initiate", (ThrowingFunction<TriggerInitiate, Promise<String>>) this::onInitiate);


        // The request body is ignored; only the stored service metadata decides the answer.
        h.bind("checkSendResetPasswordActive",
                (ThrowingFunction<Object, Promise<String>>) ((ignored) -> this.onIsResetPasswordActive()));

        h.bind("SendResetPassword", (ThrowingFunction<SendRestPasswordReq, Promise<ResetPasswordResponse>>) this::onSendResetPassword);


        // Started on the context's port multiplexer under the name "soa-bus" once every handler
        // above is bound.
        srv.init(ctx.getPortMultiplexer(), "soa-bus", false);
        ServerIbusLink link = new ServerIbusLink(this, srv, ctx);
        // Bus id of the link's internal client, used as the bus id of this process's own session.
        internalClientId = link.getBus().getId();
        link.setAdminId(admin.getId());
        ProcessInfo processInfo = ctx.getProcessInfo();

        // Session for this very process, with session token -1, so code that looks up sessions by
        // process or bus id finds it like any remote peer.
        SOASession self = new SOASession(link.getBus().getId(), ctx.getProcessId(),
                processInfo.getHostInfo().getId(), -1, currentVersion);
        self.setProcessInfo(processInfo);
        // A non-null ClientAuthInfo lets this session pass checkAuthentication even when
        // mustAuthenticate is set.
        self.setAuthInfo(new ClientAuthInfo(null));
        addSession(self);
        ctx.setLink(link);
    }

    /**
     * Applies only to the XML and JSON admin clients; adminBin keeps its own timeout.
     */
    public void setTimeout(long timeout) {
        admin.setDefaultTimeout(timeout);
        adminJson.setDefaultTimeout(timeout);
    }

    /**
     * A second session with the same process id or bus id overwrites the earlier entry in that
     * map; validateLogin refuses duplicate process ids before it gets here.
     */
    private void addSession(SOASession self) {
        if (log.isDebugEnabled()) {
            log.debug("Adding session " + self);
        }
        synchronized (this) {
            sessionsByProcessId.put(self.getProcessId(), self);
            sessionsByBusId.put(self.getBusID(), self);
        }
    }

    /**
     * Finds the caller through the "processId" client data of its bus session; getSession is
     * strict, so an unknown process throws instead of completing the future.
     */
    private void onProcessInfo(int peerId, Config config, CompletableFuture<String> cf) {
        ClientSession cs = srv.getSession(peerId, true);
        SOASession s = getSession((String) cs.getClientData("processId"));
        s.setProcessInfo(new RemoteProcessInfo(config));
        cf.complete("");
    }

    /**
     * Only checks that the type:name pair is free and resolves with an empty string; nothing is
     * registered here. A taken name rejects with the owning process id in the message.
     */
    private Promise<String> onPreRegister(ServiceAddress info) {
        ServiceInfo prev = ctx.getServiceInfo(info.type, info.name);
        if (prev != null) {
            throw new IllegalStateException(String.format("Service %s:%s already registered (from process %s)",
                    info.type, info.name, prev.getProcessId()));
        }
        return Promise.resolvedPromise("");
    }

    /**
     * Requests a connection between two processes through the bus. When the target is this
     * process, the client host's address on the current network is resolved and the port
     * multiplexer starts the connection; otherwise the same request is forwarded to the target's
     * "initiate" handler and that reply is returned.
     */
    private Promise<String> onInitiate(TriggerInitiate req) throws Exception {
        String processId = req.getServerProcessId();
        if (processId == null) {
            throw new RuntimeException("No processId specified");
        }

        if (processId.equals(ctx.getProcessId())) {
            String hostId = req.getClientHost();
            String address = ctx.getHostInfo(hostId).getAddressFromNetwork(ctx.getCurrentNetwork());
            ctx.getPortMultiplexer().initiate(address, req.getClientPort(), req.clientListenService, req.remoteService);
            return Promise.resolvedPromise("");
        } else {
            // forward
            SOASession dest = getSession(processId);
            if (dest == null) {
                throw new IllegalArgumentException("Process not found: " + processId);
            }
            return request(dest, "initiate", req, String.class);
        }
    }


    /**
     * Registers a service announced by a peer: a duplicate type:name throws before the context
     * sees it, otherwise the context records it and its XML goes out on the three location topics.
     */
    private void onServiceInfo(int peerId, Config c, CompletableFuture<String> cf) {
        RemoteServiceInfo si = new RemoteServiceInfo(c, AccessRestrictionFactory.get(ctx));
        String type = c.getString("type");
        String name = c.getString("name");
        if (ctx.getServiceInfo(type, name) != null) {
            throw new IllegalStateException(String.format(
                    "Already have %s:%s service", type, name));
        }
        ctx.onServiceInfo(si);
        publishServiceLocation(type, name, serialize(si));
        cf.complete("");
    }

    /**
     * Example: type "db", name "main" is published on topic "", on topic "db" and on
     * IbusData.instanceTopic("db", "main"), so subscribers to all services, to the type or to the
     * instance each get it once.
     */
    private void publishServiceLocation(String type, String name, byte[] msg) {
        nsServiceInfo.getTopicPublisher("").publish(msg);
        nsServiceInfo.getTopicPublisher(type).publish(msg);
        nsServiceInfo.getTopicPublisher(IbusData.instanceTopic(type, name)).publish(msg);
    }

    /**
     * Replies with the service's XML when it is known; for an unknown service the future is left
     * uncompleted here and only a debug line is written.
     */
    private void onRequireServiceXML(int peerId, Config req, CompletableFuture<String> cf) {
        SOASession session = getSession(peerId);
        checkAuthentication(session);
        String type = req.getString("type");
        String name = req.getString("name");
        ServiceInfo si = ctx.getServiceInfo(type, name);
        if (log.isDebugEnabled())
            log.debug("onRequireService: got " + si);
        if (si != null) {
            cf.complete(si.toXML());
        } else {
            if (log.isDebugEnabled())
                log.debug("Service not found: " + type + "-" + name);
        }
    }

    /**
     * Returns the session's auth info, which may be null when authentication is not required;
     * callers must allow for that.
     */
    public ClientAuthInfo checkAuthentication(SOASession session) {
        ClientAuthInfo authInfo = session.getAuthInfo();
        if (mustAuthenticate && authInfo == null) {
            throw new AccessControlException("Client not authenticated: " + session.getProcessId());
        }
        return authInfo;
    }

    @Deprecated
    private void onAuthPasswordXML(int peerId, Config req, CompletableFuture<String> cf) {
        String login = req.getString("login");
        if (log.isDebugEnabled()) {
            log.debug("Received request to authenticate user %s", login);
        }
        PermAPI perm = getPermAPI();
        perm.loadAllGroups()
                .thenCompose(v -> ctx.<UserAuthService>queryService(UserAuthService.class))
                .thenCompose(uas -> uas.checkPassword(login, req.getString("password")))
                .then(user -> {
                    getSession(peerId).setAuthInfo(new ClientAuthInfo(perm.getUser(user.getLogin(), true)));
                    cf.complete(mapper.writeValueAsString(user));
                })
                .fail(cf::completeExceptionally);

    }

    /**
     * Asks UserAuthService to reset the password and resolves with the account's email; an account
     * without an "email" property makes the promise reject.
     */
    private Promise<ResetPasswordResponse> onSendResetPassword(SendRestPasswordReq req) {
        String login = req.login;
        log.info("User %s asked to have a temporary password", login);
        PermAPI perm = getPermAPI();
        return perm.loadAllGroups()
                .thenCompose(v -> ctx.<UserAuthService>queryService(UserAuthService.class))
                .thenCompose(uas -> uas.sendResetPassword(login))
                .thenCompose(user -> {
                    Config c = user.getProperties();
                    if (c.isSet("email")) {
                        String email = c.getString("email");
                        return Promise.resolvedPromise(new ResetPasswordResponse(email));
                    }
                    return Promise.rejectedPromise("No mail associated to this account");
                })
                .fail(Promise::rejectedPromise);
    }

    /**
     * Reads "isResetPasswordActive" from the auth service's metadata and answers "false" when the
     * entry is absent.
     */
    private Promise<String> onIsResetPasswordActive() {
        PermAPI perm = getPermAPI();
        return perm.loadAllGroups()
                .thenCompose(v -> ctx.<UserAuthService>queryService(UserAuthService.class))
                .thenCompose(uas -> Promise.resolvedPromise(
                        uas.getServiceMetaData().get("isResetPasswordActive")

                ))
                .thenCompose(res -> Promise.resolvedPromise((res != null) ? res : "false"))
                .fail(Promise::rejectedPromise);
    }

    @Deprecated
    private void onUpdatePassXML(int peerId, Config req, CompletableFuture<String> cf) {
        String login = req.getString("login");

        if (log.isDebugEnabled()) {
            log.debug("Received request to update password for user %s", login);
        }

        PermAPI perm = getPermAPI();

        perm.loadAllGroups()
                .thenCompose(v -> ctx.<UserAuthService>queryService(UserAuthService.class))
                .thenCompose(uas -> {
                    UserCredentials userCreds = new UserCredentialsImpl(
                            login,
                            req.getString("newPassword"),
                            req.getString("oldPassword")
                    );

                    return uas.updatePassword(userCreds);
                })
                .then(user -> {
                    getSession(peerId).setAuthInfo(new ClientAuthInfo(perm.getUser(user.getLogin(), true)));
                    cf.complete(mapper.writeValueAsString(user));
                })
                .fail(cf::completeExceptionally);

    }


    public synchronized boolean hasSession(String processId) {
        return sessionsByProcessId.containsKey(processId);
    }

    public synchronized SOASession getSession(String processId) {
        return getSession(processId, true);
    }

    /**
     * With strict false, an unknown process id yields null instead of an exception.
     */
    public synchronized SOASession getSession(String processId, boolean strict) {
        SOASession session = sessionsByProcessId.get(processId);
        if (session == null && strict) {
            throw new IllegalArgumentException("Unknown session: " + processId);
        }
        return session;
    }

    /**
     * Always strict: an unknown bus id throws.
     */
    public synchronized SOASession getSession(int busId) {
        SOASession session = sessionsByBusId.get(busId);
        if (session == null) {
            throw new IllegalArgumentException("Unknown session: " + busId);
        }
        return session;
    }

    @Override
    public Map<String, Object> validateLogin(ClientRef clt, Map<String, Object> data) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Receiving connection: %s %s", clt, data);
        }
        if (ctx.getServerLink().isStandbyFailover()) {
            throw new ConnectionException("PSRV is in standby failover mode.", ConnectionException.CONNECTION_REFUSED);
        }
        String processId = (String) data.get("processId");
        if (processId == null) {
            throw new IllegalArgumentException("Invalid processId (null)");
        }
        String hostId = (String) data.get("hostId");
        // Checked only when the client sends a hostId and a mapping is set. Example: mapping {p1 →
        // hostA}; p1 from hostB is refused, p1 without a hostId is let in, and a process missing
        // from the mapping is refused for any non-null hostId, since the expected value is null.
        if (hostId != null && processToHostMapping != null) {
            String expectedHostId = processToHostMapping.get(processId);
            if (!Objects.equals(hostId, expectedHostId)) {
                throw new ConnectionException("This processId: " + processId
                        + " is expected to run on "
                        + expectedHostId
                        + " got: " + hostId, 8);
            }
        }
        // The session itself is only added later, in clientConnected.
        if (hasSession(processId)) {
            throw new RuntimeException("This processId is already in use: " + processId);
        }
        clt.setLogName("SOA-Session:" + processId);
        Map<String, Object> res = new HashMap<>(cnxData);
        res.put("soaProtocol", currentVersion);
        res.put("sessionToken", RandomUtil.getRandom().nextLong());
        res.put("seed", seedGenerator.generateSeed());
        res.put("connectTime", IdUtil.getConnectTime());
        // Masking with 0x3ff keeps the low ten bits, so ids run 1..1023 and then wrap: the 1024th
        // login gets 0, the 1025th gets 1.
        res.put("sessionId", sessionIdCounter.incrementAndGet() & 0x3ff);
        res.put("TokenMaxAge", tokenMaxAge);
        return res;
    }


    @Override
    public void clientConnected(ClientSession client) {
        long sessionToken = (long) client.getServerLoginData("sessionToken");

        String processId = (String) client.getClientData("processId");
        String hostId = (String) client.getClientData("hostId");
        int version = (int) client.getLoginData().getOrDefault("soaProtocol", 0);

        SOASession session = new SOASession(client.getId(), processId, hostId, sessionToken, version);
        addSession(session);

        // publish all hosts to this session
        try {
            // Gives the new peer every known host right away; an IOException stops the loop and is
            // ignored.
            for (HostInfo h : ctx.getHosts()) {


                admin.publishToPeer(client.getId(), "HostInfo", h.toConfig().toXML("host").getBytes());
            }
        } catch (IOException e1) {
        }

        // Listeners run later on the event queue, each in its own try so one failing listener does
        // not stop the others.
        ctx.getEventQueue().invokeLater(() -> {
            for (SOAServerListener listener : listeners.getListenerList()) {
                try {
                    listener.processConnected(session);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        });
    }

    @Override
    public void clientDisconnected(ClientSession client) {
        SOASession s = getSession(client.getId());
        if (s != null) {
            String processId = s.getProcessId();
            synchronized (this) {
                sessionsByProcessId.remove(processId);
                sessionsByBusId.remove(client.getId());
            }
            if (admin.isConnected()) {
                ctx.onProcessDown(processId);

                try {
                    admin.publish("ProcessDown", XMLRequest.req("ProcessDown", "processId", processId));
                } catch (IOException | UserLoggedOutException e1) {
                    log.error(e1, "Cannot publish ProcessDown for %s", processId);
                }
            }
        }


        ctx.getEventQueue().invokeLater(() -> {
            for (SOAServerListener listener : listeners.getListenerList()) {
                try {
                    listener.processDisconnected(s);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        });
    }

    @Override
    public void subscriptionEvent(TopicPublisher topic, ClientSession client, boolean subscribed)
            throws Exception {

        if (!subscribed) {
            return;
        }
        String fullTopic = topic.getFullTopic();
        // topic = ServiceInfo/<type>
        // topic =  HostInfo
        if (topic.getNameSpace() == nsServiceInfo) {
            String t = topic.getTopic();

            // ServiceInfo/
            if (t.equals("")) {
                publishAllInstances(client);
            } else {
                int pos = t.indexOf("::");

                // ServiceInfo/ServiceType
                if (pos == -1) {
                    publishInstances(client, t);
                }
            }
        } else if (fullTopic.equals("HostInfo")) {
            publishAllHosts(client);
        } else if (fullTopic.equals("Failover")) {
            log.info("publish failover information to client: " + client.getId());
            publishFailoverInfo(client);
        }
    }

    /**
     * The subscription is cancelled as soon as locate returns, so only the events delivered before
     * cancel reach this client on the type topic.
     */
    private void publishInstances(ClientSession client, String type) {
        Subscription sub = ctx.locate(type, toSubscriber(client, type));
        sub.cancel();
    }

    private void publishAllInstances(ClientSession client) {
        if (log.isDebugEnabled()) {
            log.debug("Sending location of all known services to %s", client);
        }
        Subscription sub = ctx.locateAll(toSubscriber(client, ""));
        sub.cancel();
    }

    /**
     * Unlike clientConnected, an IOException here propagates to the subscription listener's
     * caller.
     */
    private void publishAllHosts(ClientSession client) throws IOException {
        for (HostInfo host : ctx.getHosts()) {
            admin.publishToPeer(client.getId(), "HostInfo", host.toConfig().toXML("host").getBytes());
        }
    }

    /**
     * Sends location events to one client only, on the topic it subscribed to. Events that are not
     * alive are dropped, and the end of the initial snapshot is marked by a config whose
     * snapshotEnd is "true".
     */
    private ServiceLocationSubscriber toSubscriber(final ClientSession client, final String topic) {
        return new ServiceLocationSubscriber() {
            @Override
            public void onNext(ServiceLocationEvent e) {
                if (e.isAlive()) {
                    byte[] msg = serialize(e);
                    nsServiceInfo.getTopicPublisher(topic).publishToPeer(client, msg, 0, msg.length);
                }
            }

            @Override
            public void onSnapshotEnd() {
                Config xml = new ConfigImpl();
                xml.set("snapshotEnd", "true");
                byte[] msg = xml.toString().getBytes();


                nsServiceInfo.getTopicPublisher(topic).publishToPeer(client, msg, 0, msg.length);
            }

        };
    }

    private byte[] serialize(ServiceInfo e) {


        return e.toXML().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] serialize(ServiceLocationEvent e) {


        return e.toXML().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Publishes the service on the all, type and instance topics, as onServiceInfo does for peer
     * services.
     */
    public void broadcast(ServiceInfo info) {
        publishServiceLocation(info.getType(), info.getName(), serialize(info));
    }

    /**
     * Stores the token in place of any earlier token of the same process and then passes it to the
     * auth token listener, if one is set.
     */
    public void addAuthToken(String processId, HostInfo hostInfo, String token, long expiry, String login) {
        AuthToken authToken = new AuthToken(processId, token, hostInfo, expiry, login);
        replaceAuthToken(authToken);
        if (authTokenListener != null) {
            authTokenListener.accept(authToken);
        }

    }

    public synchronized void checkProcessNotConnected(String processId) {
        if (sessionsByProcessId.containsKey(processId)) {
            throw new IllegalStateException("Process is already connected: " + processId);
        }
    }

    /**
     * Switches token storage to authTokens.ffs in the given directory. If opening fails, the file
     * is deleted and opened again empty; if that also fails, the map in use before the call stays.
     */
    public void setPersistence(File dir) {
        File file = new File(dir, "authTokens.ffs");
        try {
            authTokens = new PersistentMap<String, AuthToken>(file, JsonUtils.TOKEN_SERIALIZER);
        } catch (IOException e) {
            boolean res = file.delete();
            log.error(e, "Error while opening token file %s. Deleted it: %s", file, res);
            try {
                authTokens = new PersistentMap<>(file, JsonUtils.TOKEN_SERIALIZER);
            } catch (Exception t) {
                log.error("Couldn't create token file. Token persistence disabled!", t);
            }
        }
    }

    public void dispose() {
        Dispose.dispose(authTokens);
    }

    public void setMustAuthenticate(boolean mustAuthenticate) {
        this.mustAuthenticate = mustAuthenticate;
    }

    /**
     * 64 random bytes Base64-encode to 88 ASCII characters (22 groups of four, with padding),
     * stored for the process before being returned.
     */
    public String generateAuthToken(String processId, HostInfo hostInfo, long expiry, String login) {
        byte[] buf = RandomUtil.generateSeed(64);

        buf = Base64.getEncoder().encode(buf);

        String token = new String(buf);

        addAuthToken(processId, hostInfo, token, expiry, login);
        return token;

    }

    /**
     * The mapping applies to later logins through validateLogin and is also checked against live
     * sessions: example, mapping {p1 → hostA} while p1 is connected from hostB, so p1 is kicked.
     * Sessions with no recorded host and processes absent from the mapping are left alone.
     */
    public void setAllowedProcessHostMapping( Map<String, String> mapping) {
        processToHostMapping = mapping;
        final List<String> deadNote = new ArrayList<>();
        mapping.forEach((processId, hostId) -> {
            SOASession s = getSession(processId, false);
            if (s != null && s.getHostId() != null && !Objects.equals(hostId, s.getHostId())) {
                deadNote.add(processId);
            }
        });
        if (!deadNote.isEmpty()) {
            setProcessesDown(deadNote);
        }
    }

    /**
     * Processes that have already gone, or whose bus session no longer exists, are skipped; the
     * rest are kicked through the admin client's server, and their cleanup then follows via
     * clientDisconnected.
     */
    private void setProcessesDown(List<String> processIds) {
        log.info("Disconnecting processes: " + processIds);
        for (String processId : processIds) {
            SOASession s = getSession(processId, false);
            if (s == null) {
                continue;
            }
            IBusServer server = admin.getServer();
            ClientRef ref = server.getSession(s.getBusID(), false);
            if (ref != null) {

                server.kick(ref);
            }
        }
    }

    public void setAuthTokenListener(Consumer<AuthToken> authTokenListener) {
        this.authTokenListener = authTokenListener;
    }

    /**
     * Synchronized so the API is fetched and subscribed to only once, however many threads call it
     * first.
     */
    public synchronized PermAPI getPermAPI() {
        if (permApi != null) {
            return permApi;
        }
        permApi = ctx.getOrAddAPI(PermAPI.class);
        permApi.subscribe(this::onPermApiEvent);
        return permApi;
    }

    private void onPermApiEvent(ListEvent<UserPerms> e) {
        if (log.isDebugEnabled()) {
            log.debug("Received PermAPI event: " + e);
        }

        // UPDATE and DELETE re-check only the users in the event; SNAPSHOT passes null, which
        // means every user session.
        switch (e.getType()) {
            case UPDATE:
            case DELETE:
                e.elements().forEach(this::checkAccessedServices);
                break;
            case SNAPSHOT:
                checkAccessedServices((UserPerms) null);
                break;
            default:
                break;
        }
    }

    /**
     * Matching sessions are copied into a list under the monitor and checked outside it, so the
     * loop is unaffected by sessions being added or removed meanwhile. A null user selects every
     * session authenticated as a user.
     */
    private void checkAccessedServices(UserPerms user) {
        final Collection<SOASession> userSessions;
        synchronized (this) {
            userSessions = sessionsByProcessId.values().stream()
                    .filter(s -> s.getAuthInfo() != null && s.getAuthInfo().isUser())
                    .filter(s -> user == null || s.getAuthInfo().getUserId() == user.getId())
                    .collect(Collectors.toCollection(LinkedList::new));
        }


        userSessions.forEach(this::checkAccessedServices);

    }

    /**
     * If the user's permissions can no longer be resolved, the session is closed and nothing else
     * is checked. Otherwise each accessed service, stored as "type:name", is checked against every
     * restriction, and a denied one makes the process lose access and has its client invalidated;
     * services no longer registered are skipped.
     */
    private void checkAccessedServices(SOASession s) {
        UserPerms user;
        try {
            user = s.getAuthInfo().getUserPerms(permApi);
            log.info("Checking if user %s in %s still has access to services", user, s);
        } catch (Exception e) {
            log.warn("User for %s does not exist anymore => force disconnect", s);
            srv.getSession(s.getBusID(), true).close();
            return;
        }

        for (String key : s.getAccessedServices()) {
            if (log.isDebugEnabled()) {
                log.debug("Checking %s", key);
            }
            // key=type:name
            String[] tok = key.split(":");
            ServiceInfo serviceInfo = ctx.getServiceInfo(tok[0], tok[1]);
            if (serviceInfo != null) {
                for (AccessRestriction ar : serviceInfo.getAccessRestrictions()) {
                    try {

                        ((SPAccessRestriction) ar).checkAccess(user);
                    } catch (AccessControlException e) {
                        log.warn("User %s no longer has access to service %s", user, key);
                        depriveAccess(s, serviceInfo);
                        invalidateClient(s, serviceInfo);
                    }
                }
            }
        }
    }

    private void invalidateClient(SOASession client, ServiceInfo service) {
        new InvalidateClient(this, client, service).exec(admin);
    }

    private void depriveAccess(SOASession s, ServiceInfo serviceInfo) {
        new DepriveServiceAccess(s, serviceInfo).exec(admin);
    }

    @Deprecated
    public void sendNotifyServiceAccess(CompletableFuture<String> cf,
                                        SOASession client,
                                        ServiceInfo info, String protocol, long serviceAccessToken) {
        if (log.isDebugEnabled()) {
            log.debug("Sending NotifyServiceAccess (XML) for " + info);
        }
        SOASession container = getSession(info.getProcessId());
        NotifyServiceAccessXML.exec(this, admin, cf, client, container, info, protocol, serviceAccessToken);
    }

    /**
     * The service's container decides the format: below protocol version 3 the XML request is sent
     * and its reply parsed into a Config; from 3 up a binary message is sent carrying the client's
     * session token, the service access token and the client's process id.
     */
    public Promise<Config> sendNotifyServiceAccess(
            SOASession client, ServiceInfo info, String protocol, long serviceAccessToken) {
        if (log.isDebugEnabled()) {
            log.debug("Sending NotifyServiceAccess (bin) for " + info);
        }
        SOASession container = getSession(info.getProcessId());
        if (container.getProtocolVersion() < 3) {
            CompletableFuture<String> cf = new CompletableFuture<>();
            NotifyServiceAccessXML.exec(
                    this, admin, cf, client, container, info, protocol, serviceAccessToken);
            return new PromiseImpl<String>(cf)
                    .thenApply(Configs::parseXmlString);
        } else {
            NotifyServiceAccessMessage req = new NotifyServiceAccessMessage(
                    info, protocol, client.getSessionToken(),
                    serviceAccessToken,
                    client.getProcessId()
            );
            return new NotifyServiceAccessBin(this, client, container, req).exec();
        }
    }

    public SOAContextImpl getContext() {
        return ctx;
    }

    public AuthToken getAuthToken(String processId) {
        AuthToken authToken = authTokens.get(processId);
        if (log.isDebugEnabled()) {
            log.debug("Auth token for %s : %s", processId, authToken);
        }
        return authToken;
    }

    public Collection<AuthToken> getAuthTokens() {
        return authTokens.values();
    }

    /**
     * Clears the map first, so afterwards it holds only the given tokens; when two of them share a
     * process id the later one wins.
     */
    public void replaceAuthTokens(Collection<AuthToken> authTokens) {
        log.info("Replacing auth tokens");
        this.authTokens.clear();
        for (AuthToken authToken : authTokens) {
            replaceAuthToken(authToken);
        }
    }

    public void replaceAuthToken(AuthToken authToken) {
        if (log.isDebugEnabled()) {
            log.debug("Storing token for %s", authToken.getProcessId());
        }
        authTokens.put(authToken.getProcessId(), authToken);
    }

    /**
     * Added on the event queue, the same queue on which listeners are notified.
     */
    public void addListener(SOAServerListener listener) {
        ctx.getEventQueue().invokeLater(() -> listeners.add(listener));
    }

    /**
     * The client is looked up before compose, so an unknown process id throws at once instead of
     * rejecting the promise.
     */
    public Promise<FileSlice> getFileSlice(GetFileSlice req) {
        final SOASession client = getSession(req.getProcessId());
        return Promise.compose(
                () -> RequestFileSlice.exec(ctx, admin, client, req)
        );

    }

    /**
     * Sends a GetFile request with the file name over a new P2P socket to the client and returns
     * the socket's input stream, which the caller must close.
     */
    public InputStream openLog(String clientProcessId, String fileName) {
        SOASession client = getSession(clientProcessId);
        Config req = Configs.create("request", "GetFile", "fileName", fileName);
        P2PSocket sock = openReq(client, req);
        return sock.getInputStream();
    }

    /**
     * On a write failure the socket is closed before the error is rethrown unchecked, so no
     * half-open socket escapes.
     */
    private P2PSocket openReq(SOASession client, Config req) {
        P2PSocket sock = admin.createSocket(client.getBusID(), null);
        try {
            sock.getOutputStream().write(mapper.writeValueAsBytes(req));
            return sock;
        } catch (IOException e) {
            Close.close(sock);
            throw new RuntimeException(e);
        }
    }

    public void killClient(String clientProcessId) {
        SOASession client = getSession(clientProcessId);
        KillClient.exec(admin, client);
    }

    /**
     * With strict false, an unknown process is only logged; with strict true, getSession throws.
     */
    public void threadDump(String processId, boolean strict) {
        SOASession client = getSession(processId, strict);
        if (client == null) {
            log.info("No client found for processId: " + processId);
        } else {
            ThreadDump.exec(admin, client);
        }
    }

    /**
     * A failed publish is logged as a warning and not rethrown, so subscriptionEvent carries on.
     */
    public void publishFailoverInfo(ClientRef client) {
        FailoverInfo failoverInfo = ctx.getFailoverInfo();
        try {
            admin.publishToPeer(client.getId(), "Failover", FailoverInfo.toXML(failoverInfo).getBytes());
        } catch (IOException e) {
            log.warn("Cannot publish failover info to peerId=" + client.getId());
        }
    }

    public Promise<List<String>> getClientFileList(String clientProcessId) {
        return ClientFileList.exec(admin, getSession(clientProcessId));
    }

    public Promise<ClientRuns> getRuns(String clientProcessId, int maxHits) {
        return request(getSession(clientProcessId), "/getRuns", new GetClientRuns(maxHits), ClientRuns.class);
    }

    /**
     * Fire and forget: the reply promise is dropped.
     */
    public void activate(String processId) {
        request(getSession(processId), "/activate", new Activate(true), String.class);
    }

    /**
     * Sends a JSON request to the client's bus id at the given url through adminJson, parsing the
     * reply into respClass.
     */
    protected <R> Promise<R> request(SOASession client, String url, Object request, Class<R> respClass) {
        return new JsonRequestSender<>(
                adminJson,
                client.getBusID(), url, request, respClass, mapper
        ).send();
    }


    /**
     * The "__user__" prefix keeps these keys apart from the built-in reply entries; only logins
     * that happen after the call receive them.
     */
    void addLoginData(String key, Object value) {
        cnxData.put("__user__" + key, value);
    }

    /**
     * Affects login replies and notification format choices made after the call; this process's
     * own session keeps the version it was created with.
     */
    public void setProtocolVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public IBusClient getAdminBin() {
        return adminBin;
    }

    public int getBinCallCount() {
        return binRequests.getCallCount();
    }

    /**
     * Only logins after the call see the new value.
     */
    public void setTokenMaxAge(long millis) {
        tokenMaxAge = millis;
    }

    public long getTokenMaxAge() {
        return tokenMaxAge;
    }

    public Server getServer() {
        return srv;
    }

    public int getProtocolVersion() {
        return currentVersion;
    }

}
