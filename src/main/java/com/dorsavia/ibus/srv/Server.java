/*
 * Runs a bus server. It accepts client sessions over TCP (its own acceptor or a port multiplexer)
 * or as in-process local clients, checks each logon against per-service login checkers, and routes
 * every incoming frame by its delivery type: to a peer, to a system-request handler, or to a topic
 * publisher. The constructor builds the shared state: the client manager, listener lists, base
 * login data, system handlers, key management and the RPC info cache. Either init variant must
 * then run to create the publisher factory, the proxy agent or dummy client, and the acceptor
 * before clients log on. Logout removes the session, withdraws its RPC objects and drops its
 * subscriptions, and shutdown releases the acceptor, publishers and flush resources.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.Warning;
import com.dorsavia.event.EventListenerList;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.Version;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.proxy.srv.ProxyAgent;
import com.dorsavia.ibus.rpcv2.RPCInfoCache;
import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.ibus.rpcv2.RemoteRepos;
import com.dorsavia.ibus.srv.publisher.DefaultPublisherFactory;
import com.dorsavia.ibus.srv.publisher.MulticastPublisher;
import com.dorsavia.ibus.srv.publisher.NullPublisherFactory;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.ibus.srv.publisher.TopicManager;
import com.dorsavia.ibus.srv.publisher.TopicPublisherFactory;
import com.dorsavia.ibus.srv.sysreq.ExportRemote;
import com.dorsavia.ibus.srv.sysreq.GetRemoteObjs;
import com.dorsavia.ibus.srv.sysreq.GetTopicRequest;
import com.dorsavia.ibus.srv.sysreq.GetTopicsRequest;
import com.dorsavia.ibus.srv.sysreq.Heartbeat;
import com.dorsavia.ibus.srv.sysreq.NameSpaceSubscribeRequest;
import com.dorsavia.ibus.srv.sysreq.Pong;
import com.dorsavia.ibus.srv.sysreq.SubscribeIntNotify;
import com.dorsavia.ibus.srv.sysreq.SubscribeRequest;
import com.dorsavia.ibus.srv.sysreq.SyncNewRPCInfo;
import com.dorsavia.ibus.srv.sysreq.SyncRPCInfo;
import com.dorsavia.ibus.srv.sysreq.UnsubscribeIntNotify;
import com.dorsavia.ibus.srv.sysreq.UnsubscribeStrNotify;
import com.dorsavia.ibus.srv.tcp.TCPAcceptor;
import com.dorsavia.ibus.srv.tcp.TCPClient;
import com.dorsavia.ibus.srv.tcp.nio.NIOAcceptor;
import com.dorsavia.ibus.srv.util.RosettaHook;
import com.dorsavia.ibus.util.io.cos.FlushManager;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.jmx.MonitoredInstancesManager;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.DPI;
import com.dorsavia.netutils.tcp.SocketAcceptor;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.platforms.impl.OperatingSystems;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.units.SizeUnit;
import com.dorsavia.util.DateFormats;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.MathHelper;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.ThreadUtils;
import com.dorsavia.util.TimeHelper;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.cpu.CPU;
import com.dorsavia.util.cpu.PinThreadFactory;
import com.dorsavia.util.jmx.IndicatorsLogger;
import com.dorsavia.util.jmx.IndicatorsPI;
import com.dorsavia.util.persist.PersistencePI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Server implements ServerSink, SocketAcceptor {
    private static final Log log = Logging.get(Server.class);

    public static final Version VERSION = new Version();
    static {
        // Runs once, when the class is first loaded, so the version appears in the log before any
        // instance exists.
        log.info(VERSION);
    }
    
    /**
     * Makes configureAsyncFlush build flush resources at most once. shutdown clears it, and a
     * RuntimeException during configuration clears it, so a later call can configure again.
     */
    private final AtomicBoolean asyncFlushConfigured = new AtomicBoolean(false);

    private final LLTimer timer;
    
    private final AppContext ctx;

    /**
     * Holds server hooks such as the one added by generateMappingFiles. dispose releases it.
     */
    public final HookDispatcher hooks = new HookDispatcher();
    
    /**
     * Null until generateMappingFiles first runs. From then on it holds the suffix that every
     * later call returns.
     */
    private String generateMappingFileSuffix;

    /**
     * Base entries shared by all clients. getLoginData clones this map for each logon, so
     * per-client keys never land in it, and entries added later only reach clients that log on
     * afterwards.
     */
    protected final HashMap<String,Object> loginData;
    protected final ClientMgr clients;
    /**
     * Keyed by service id. The null key holds the default checker set through
     * setLoginChecker(checker). getServices, getLoginChecker and setLoginChecker all synchronize
     * on this server while they use it.
     */
    private final Map<String, LoginChecker> loginCheckers = new HashMap<>();
    /**
     * Filled only by the deprecated addListener. These listeners receive the topic id and full
     * topic string, not the publisher.
     */
    private final EventListenerList<BusSrvListener> oldSubListeners;
    private final EventListenerList<SubscriptionListener> subListeners;
    private final EventListenerList<ClientConnectionListener> cltListeners;
    /**
     * Indexed by the system request code that handleSystem reads from a frame. Empty slots, and
     * codes outside 0..127, are rejected by getSysHandler.
     */
    protected final SysHandler[] sys = new SysHandler[128];
    /**
     * Taken from HEARTBEAT_PERIOD at construction and sent to each client in its login data.
     */
    private final long hbPeriod;
    protected final Properties info;
    private final TopicManager topicManager;
    /**
     * Set only when async flush is enabled and the old implementation is selected; otherwise null.
     */
    private FlushManager asyncFlushManager;

    /**
     * Acceptor used by default.
     */
    private IBusAcceptor acceptor;

    /**
     * Created in init0 only when proxying is allowed. Its id is then added to each client's login
     * data.
     */
    protected ProxyAgent proxyAgent;

    /**
     * Computed once in the constructor, after setupDefaultPublishModel, so it reflects a defaulted
     * model as well as an explicit one.
     */
    private final boolean multicastEnabled;

    public final Serializers serializers = new Serializers(true);
    
    /**
     * Bound in the constructor to a connected local client identified as "ibus.srv.rpcInfo".
     */
    private final RPCInfoCache rpcInfo = new RPCInfoCache(serializers, false);
    /**
     * Holds the RPC wrappers added by publishRPC. cleanRPC removes them by bus id when their owner
     * logs out.
     */
    private final RemoteRepos repos = new RemoteRepos(rpcInfo);
    private final SrvKeyMgmt keyMgmt;
    /**
     * Created by configureAsyncFlush when the newer flush implementation is used. shutdown stops
     * it.
     */
    private Executor flusherPool;
    private TopicPublisherFactory publisherFactory;
    private final MonitoredInstancesManager mim;
    private final IndicatorsLogger indicatorsLogger;

    @Deprecated
    public Server() throws Exception {
        // Both deprecated constructors end up using the current application context.
        this(new Properties());
    }

    @Deprecated
    public Server(Properties info) throws Exception {
        this(AppContextUtils.getCurrentContext(), info);
    }
    
    /**
     * Creates the base server object.
     * 
     * @param ctx application context controlling this bus server instance
     * @param info properties controlling this instance only (configuration override).
     * @throws Exception
     */
    public Server(AppContext ctx, Properties info) throws Exception {
        log.info("I-Bus server initialized with properties " + info);
        // A null context falls back to the current one, obtained with the true flag.
        if(ctx == null) {
            ctx = AppContextUtils.getCurrentContext(true);
        }

        this.ctx = ctx;
        
        // Obtained from the context's shared timers under the name "IBUS-Srv". getTimer exposes
        // it.
        this.timer = SharedTimer.get(ctx, "IBUS-Srv", 100L);
        
        this.info = info;
        this.hbPeriod = SrvPI.HEARTBEAT_PERIOD.getDuration(info);

        // Must run before the next line, because multicastEnabled reads the publish model that
        // this call may set by default.
        setupDefaultPublishModel();
        
        multicastEnabled = SrvPI.PUBLISH_MODEL.get(this).contains("multicast");

        clients = new ClientMgr(this, info);

        oldSubListeners = new EventListenerList<BusSrvListener>(BusSrvListener.class);

        subListeners = new EventListenerList<SubscriptionListener>(SubscriptionListener.class);

        cltListeners = new EventListenerList<ClientConnectionListener>(ClientConnectionListener.class);

        loginData = new HashMap<String, Object>();
        // Created without a publisher factory. init0 attaches the factory later.
        this.topicManager = new TopicManager(this, null);
        // Records the construction time in milliseconds. Every client receives it through the
        // cloned login data.
        loginData.put("ibus.srv.timestamp", System.currentTimeMillis());

        // Fills the handler table before any frame can arrive. Subclasses may override it to
        // register more handlers.
        initSysReqs();
        
        // Key management is configured from the instance properties. getPublicKey,
        // isEncryptionEnabled and create all delegate to it.
        keyMgmt = SrvKeyMgmt.create(info);
        
        //============ Setup local client for RPC init
        this.rpcInfo.setBus(this.getLocalClient(true, "ibus.srv.rpcInfo"));
        
        // Registers the server itself and, under "clients", the client manager for monitoring. The
        // indicators logger, when enabled, reports through the same manager.
        mim = new MonitoredInstancesManager(ctx,"IBus-Server");
        mim.addMonitoredInstance(null, this);
        mim.addMonitoredInstance("clients", this.clients);
        
        if (IndicatorsPI.INDICATORS_LOG_ENABLED.getBoolean(info)) {
            indicatorsLogger = new IndicatorsLogger(this, mim);
        } else {
            indicatorsLogger = null;
        }
    }

    @Override
    public AppContext getContext() {
        return ctx;
    }

    /**
     * Keeps an explicit publish model as it is. Otherwise it picks "multicast" when a multicast
     * address is set, or a port is set and greater than zero, and "tcp" in every other case. For
     * example, a multicast port of 0 with no address gives "tcp".
     */
    private void setupDefaultPublishModel() {
        if(SrvPI.PUBLISH_MODEL.isSet(this)) {
            // ok.
        }
        else if( SrvPI.MULTICAST_ADDRESS.isSet(this) 
              || (SrvPI.MULTICAST_PORT.isSet(this) && SrvPI.MULTICAST_PORT.getInt(this) > 0)) {
            SrvPI.PUBLISH_MODEL.set(this, "multicast");
        } 
        else {
            SrvPI.PUBLISH_MODEL.set(this, "tcp");
        }
    }

    protected TopicPublisherFactory createPublisherFactory() throws IOException {
        // The model is matched by substring after lowercasing. "tcp+multicast" manages
        // subscriptions and adds a multicast publisher. "multicast" alone sets only-multicast,
        // which disables TCP publishing. A model containing none of "local", "tcp" or "multicast"
        // disables publish/subscribe through a NullPublisherFactory.
        final String pub = SrvPI.PUBLISH_MODEL.get(this).toLowerCase();
        final boolean manageSubscriptions = (pub.contains("local")||pub.contains("tcp"));
        final boolean multicast  = pub.contains("multicast");
        
        if(!manageSubscriptions && !multicast) {
            log.info("Publish/subscribe is disabled (publishModel="+pub+")");
            return new NullPublisherFactory();
        }
        else {
            final DefaultPublisherFactory mp = new DefaultPublisherFactory(this);
            
            if(multicast) {
                mp.setMulticastPublisher(new MulticastPublisher(this));        
            }
            
            // handle onlyMulticast (will disable TCP publishing / subscriptions)
            if(!manageSubscriptions) {
                mp.setOnlyMulticast(true);
            }
            
            return mp;
        }
    }
    
    @Override
    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    protected void initSysReqs() {
        // Each built-in request code gets its handler. addSysCall can replace any of these later.
        this.sys[SysReq.HEARTBEAT] = new Heartbeat();
        this.sys[SysReq.PONG] = new Pong();
        this.sys[SysReq.GET_TOPIC] = new GetTopicRequest(this);
        this.sys[SysReq.GET_TOPICS] = new GetTopicsRequest(this);
        this.sys[SysReq.SUBSCRIBE_STR] = new SubscribeRequest(this);
        this.sys[SysReq.SUBSCRIBE_INT] = new SubscribeIntNotify(this);
        this.sys[SysReq.UNSUBSCRIBE_STR] = new UnsubscribeStrNotify(this);
        this.sys[SysReq.UNSUBSCRIBE_INT] = new UnsubscribeIntNotify(this);
        this.sys[SysReq.EXPORT_REMOTE] = new ExportRemote(this);
        this.sys[SysReq.GET_REMOTE_OBJS] = new GetRemoteObjs(this);
        this.sys[SysReq.SYNC_RPCINFO] = new SyncRPCInfo(this);
        this.sys[SysReq.SYNC_NEW_RPCINFO] = new SyncNewRPCInfo(this);
        this.sys[SysReq.NAMESPACE_SUBSCRIBE] = new NameSpaceSubscribeRequest(this);
    }

    /**
     * Explicit initialisation of the server.
     * Prepares the acceptor (to TCP clients) when automatic acceptor
     * initialisation is enabled and the listen port is set.
     */
    @Override
    public Server init() throws Exception {
        // init0 prepares publishing and the proxy first. The acceptor is created here only when
        // auto-init is enabled and a listen port is set; otherwise the caller must use
        // initAcceptors or the port-multiplexer init. Returns this so calls can be chained.
        init0();
        if (SrvPI._LISTEN_AUTO_INIT_ACCEPTOR.getBoolean(info) && SrvPI.LISTEN_PORT.isSet(this)) {
            this.acceptor = createTCPAcceptor(SrvPI.LISTEN_ADDRESS.getInetAddress(this), SrvPI.LISTEN_PORT.getInt(this));
        }
        return this;
    }

    private void init0() throws Exception {
        // The factory is initialised before it is handed to the topic manager, so publishers it
        // creates start from an initialised factory.
        this.publisherFactory = createPublisherFactory();
        this.publisherFactory.init();
        this.topicManager.setFactory(publisherFactory);

        // Without proxy support, a connected dummy local client is registered instead, which takes
        // one bus id.
        if ( SrvPI._PROXY_ALLOW.getBoolean(info)) {
            this.proxyAgent = createProxyAgent();
        } else {
            // registers a dummy local client
            this.getLocalClient(true, "dummy");        
        }
        
        // Old capture files are cleaned once per init call.
        this.deleteExpiredCapFiles();
    }
    
    private void deleteExpiredCapFiles() {
        // A value of -1 or lower disables cleanup. A value of 0 deletes every matching file whose
        // stamp is already in the past.
        final int nbDays = PersistencePI.KEEP_EXPIRED_DATA.getInt(info);
        if(nbDays <= -1) return; // feature disabled.
        
        final Path saveDir = Paths.get(PersistencePI.SAVE_DIR.getString(info));
        final Duration delta = Duration.ofDays(nbDays);
        
        // Group 1 is the "busIds" or "topicIds" prefix and group 2 the 14-digit stamp, so a name
        // such as busIds- followed by 14 digits and ".cap" is a candidate.
        final Pattern pattern = Pattern.compile(String.format("(%s|%s)-([0-9]{14}).cap", "busIds", "topicIds"));

        // Files.walk also descends into subdirectories, and try-with-resources closes the stream.
        // A failed delete is logged and the walk moves on; a failed walk, for example over a
        // missing directory, is logged and never thrown.
        try (Stream<Path> files = Files.walk(saveDir)) {
            files
            .filter((path) -> {return Files.isRegularFile(path); })
            .filter((file) -> {return isCapExpiredFile(file, pattern, delta); })
            .forEach(file -> {
                try {
                    Files.delete(file);
                    log.info("%s is old: deleting it.", file);
                } catch (IOException e1) {
                    log.error("Failed to delete file %s: %s", file, e1.getMessage());
                }
            });
        } catch (IOException e) {
            log.error("Failed to walk directory %s: %s", saveDir, e.getMessage());
        } 
    }
    
    private boolean isCapExpiredFile(Path file, Pattern pattern, Duration delta) {
        // Only whole-name matches are considered. The stamp is parsed with the shared formatter,
        // and the file counts as expired when stamp plus delta lies before now. With a three-day
        // delta, a file stamped four days ago is deleted and one stamped two days ago is kept. An
        // unparsable stamp keeps the file.
        final SimpleDateFormat parser = DateFormats.YYYYMMDDHHMMSS;
        final String name = file.getFileName().toString();
        log.debug("CHECK: "+name);
        final Matcher matcher = pattern.matcher(name);
        if ( matcher.matches() ) {
            final String strDate = matcher.group(2);
            try {
                Instant creationDate = parser.parse(strDate).toInstant();
                return creationDate.plus(delta).isBefore(Instant.now());
            } catch (ParseException e) {
                log.debug("%s does not verify pattern %s",file, parser.toPattern());
                return false;
            }
        }
        return false;
    }
    
    
    private IBusAcceptor createTCPAcceptor(InetAddress addr, int port) throws IOException {
        // The NIO option returns at once and skips async flush configuration.
        if ( SrvPI.CLIENT_TCP_USE_NIO.getBoolean(this) ) {
            return new NIOAcceptor(this, addr, port);
        } 
        // configureAsyncFlush always runs first because it is the left operand. It returns true
        // only on the first configuration, which yields a new TCPAcceptor. On a repeat call the
        // existing acceptor is reused, or a new one is created if none exists yet.
        if (configureAsyncFlush() || acceptor == null) {
            return new TCPAcceptor(this, addr, port);
        } else {
            return acceptor;
        }
    }

    @Override
    public void initAcceptors() throws IOException {
        // Fails early on a missing port rather than opening an acceptor on an undefined port. The
        // new acceptor replaces the field.
        if (!SrvPI.LISTEN_PORT.isSet(this)) {
            throw new IllegalArgumentException("Missing '" + SrvPI.LISTEN_PORT + "' property.");
        }
        this.acceptor = createTCPAcceptor(SrvPI.LISTEN_ADDRESS.getInetAddress(this), SrvPI.LISTEN_PORT.getInt(this));
    }

    @Override
    public Iterable<IBusAcceptor> getAcceptors() {
        return Collections.singleton(acceptor);
    }
    
    protected ProxyAgent createProxyAgent() {
        return new ProxyAgent(this);
    }

    /**
     * Initializes the server and registers it as a service of the given
     * port multiplexer, which accepts the connections in this case.
     * @throws Exception
     */
    public void init(PortMultiplexer pm, String serviceName, boolean isDefault) throws Exception {
        // No acceptor of its own is created on this path, so getLocalPort returns -1. Async flush
        // is configured before the service is registered, so flush resources exist before the
        // multiplexer hands any socket to onAccept.
        init0();
        configureAsyncFlush();
        pm.addService(serviceName, isDefault, this);
    }

    private boolean configureAsyncFlush() {
        // compareAndSet lets only the first caller configure. A later caller gets false, and a
        // Warning is logged so its stack shows who called.
        if (!asyncFlushConfigured.compareAndSet(false, true)) {
            log.warn("async flush already configured for " + this.info, new Warning());
            return false;
        } else {
            try {
                // With async flush disabled, nothing is created but the call still returns true
                // and stays marked as configured.
                final boolean asyncFlush = SrvPI.CLIENT_TCP_ASYNC_FLUSH.getBoolean(info);

                if (asyncFlush) {
                    final int nb = SrvPI.CLIENT_TCP_ASYNC_FLUSH_THREADS.getInt(info);
        
                    // The old implementation uses a FlushManager with nb threads. The newer one
                    // uses a thread pool: the high-throughput variant when that flag is set,
                    // otherwise the low-latency variant with threads from the NETOUT CPU group.
                    // flusherPool is then set.
                    if (SrvPI._CLIENT_TCP_ASYNC_FLUSH_USE_OLD_IMPL.getBoolean(info)) {
                        asyncFlushManager = new FlushManager(nb);
                    } else {
                        final PinThreadFactory fac = new PinThreadFactory("DFlush", CPU.group("NETOUT"));
                        
                        if(SrvPI.CLIENT_TCP_ASYNC_FLUSH_HIGH_THROUGHPUT.getBoolean(info)) {
                            // This option is very sensitive on Solaris.
                            if(OperatingSystems.current().isSolaris()) {
                                log.warn("Front-end async flush 'high throughput' mode is enabled: on Solaris host, this may cause "
                                        + "noticeably higher event latency on client side. In case of issue, "
                                        + "consider disabling it (frontend property %s).", SrvPI.CLIENT_TCP_ASYNC_FLUSH_HIGH_THROUGHPUT);
                            }
                            
                            flusherPool = ThreadUtils.newHighThroughputThreadPool("HT-async-flush", 512, nb);
                        } else {
                            flusherPool = ThreadUtils.newLowLatencyThreadPool("DFlush", 512, nb, fac);
                        }
        
                        log.info("Async flush will allocate one %s with size %s for each client",DPI.ASYNC_BUFFER_IMPL.get(this), SrvPI.CLIENT_TCP_DEFAULT_BUFFER_SIZE.get(this));
                    }
                }
                return true;
            } catch(RuntimeException e) {
                // Clearing the flag on failure lets a later call try again instead of being
                // refused as already configured.
                asyncFlushConfigured.set(false);
                throw e;
            }
        }
    }

    /**
     * Publishes the whole array, with flush.
     * 
     * Array will not be modified (by i-bus) but <b>must not</b> be modified by client.
     * 
     * @param from bus id
     * @param topic topic in string form
     * @param msg
     */
    public void publish(int from, String topic, byte[] msg) {
        // Sends the whole array with flush, so msg must not be null.
        publish(from, topic, msg, 0, msg.length, true);
    }

    /**
     * Publishes array, with given offsets and lengths.
     * 
     * Array will not be modified (by i-bus) but <b>must not</b> be modified by client.
     * 
     * @param from bus id
     * @param topic topic in string form
     * @param msg
     * @param flush enable to disable flush. However flush is <b>mandatory</b>
     * at some point to ensure delivery.
     */
    public void publish(int from, String topic, byte[] msg, int off, int len, boolean flush) {
        // Resolving by name creates the topic if it does not exist yet.
        getTopicPublisher(topic).publish(from, msg, off, len, flush);
    }

    /**
     * Publishes array, with given offsets and lengths.
     * 
     * Array will not be modified (by i-bus) but <b>must not</b> be modified by client.
     * 
     * @param from bus id from where frame comes from
     * @param topic topic id
     * @param msg buffer to send
     * @param off offset
     * @param len length to send
     * @param flush to eventually disable flushing (only in very special cases)
     */
    public void publish(int from, int topic, byte[] msg, int off, int len, boolean flush) throws IOException {
        getTopicPublisher(topic).publish(from, msg, off, len, flush);
    }
    
    @Override
    public SPTopicPublisher getTopicPublisher(String topic) {
        return topicManager.getPublisher(null, topic, /*create?*/ true);
    }
    
    @Override
    public SPTopicPublisher getTopicPublisher(int topic) {
        return topicManager.getPublisher(topic);
    }

    protected void publishFrame(byte[] frame, int off, int len, boolean flush) throws IOException {
        // The topic is read at off+4. Because fromClient passes off-4 and len+4, this is the
        // frame's original offset, and the publisher receives the frame together with the four
        // bytes before it. For example, fromClient at offset 10 calls this with offset 6 and reads
        // the topic at 10. The caller therefore needs off of at least 4.
        final int topic = Header.getTopic(frame, off+4);
        getTopicPublisher(topic).publishFrame(frame, off, len, flush);
    }

    @Override
    public void fromClient(ClientSession client, byte[] frame, int off, int len, boolean isCopy) throws Exception {
        // delivery type is held by the two lowest bits
        final int del = frame[off] & 3;
        // Delivery 3 routes to one peer, 0 is a system request, 1 is a topic publication and 2 is
        // rejected. For example, a first byte of 0x13 gives 3 and goes to a peer, while bit 0x10
        // separately marks request-reply in handleSystem.
        if (del == 3) {
            routeFrameToPeer(frame, off, len, /*flush*/ true, isCopy);
        } else if (del == 0) {
            handleSystem(client, frame, off, len, isCopy);
        } else if (del == 1) {
            publishFrame(frame, off-4, len+4, /*flush*/ true);
        } else {
            throw new IllegalArgumentException("Unknown delivery type: " + frame[off] + " from " + client);
        }
    }

    protected void routeFrameToPeer(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws Exception {
        // The destination bus id comes from the header at the frame's offset. The strict lookup is
        // used for it.
        final int busId = Header.getDestination(frame, off);
        clients.getClient(busId, true).receiveFrame(frame, off, len, /*flush*/ true, isCopy);
    }

    void replyErrorToPeer(int del, int reqId, int to, int from, byte[] buf, int off, int len) throws IOException {
        final ClientSession clt = clients.getClient(to);
        // Sends an error header built from the delivery type, request id and both bus ids,
        // followed by the given slice, to the client "to", with flush.
        clt.recv(Header.replyError(del, reqId, from, to), buf, off, len, true);
    }

    protected void handleSystem(ClientSession clt, byte[] buf, int off, int len, boolean isCopy) throws Exception {
        /* assume we got a SYS message */
        int reqId = -1;
        // When the request-reply bit is set, a 4-byte request id sits at off+7. Moving off and len
        // by 4 skips it, so the request code is always read at off+7. A plain frame at offset 0
        // has its code at 7; a request-reply frame has its id at 7 to 10 and its code at 11.
        if ((buf[off] & 0x10) != 0) { // req-reply
            reqId = BAIO.readInt(buf, off + 7);
            off += 4;
            len -= 4;
        }

        // The handler receives the request id, or -1 for one-way requests, and the slice starting
        // at the request code.
        handleSysReq(reqId, clt, buf, off + 7, len - 7, isCopy);
    }

    private void handleSysReq(int reqId, ClientSession client, byte[] buf, int off, int len, boolean isCopy) throws Exception {
        getSysHandler(buf[off]).handle(reqId, client, buf, off, len);
    }

    private final SysHandler getSysHandler(byte req) {
        // Java bytes are signed, so codes above 127 arrive negative and are rejected here along
        // with empty slots.
        if (req < 0 || req >= sys.length || sys[req] == null) {
            throw new IllegalArgumentException("No sys. handler for request " + req + ", make sure you server version supports this feature.");
        }

        return sys[req];
    }

    @Override
    public LocalClient getLocalClient(boolean connected) {
        return getLocalClient(connected, /*identifier*/ null);
    }

    
    /**
     * Creates a local client, and registers it if required.
     */
    @Override
    public LocalClient getLocalClient(boolean connected, String identifier) {
        // An unconnected local client gets no bus id and is not registered. A connected one gets a
        // fresh id and is added to the client manager before it is marked connected.
        final LocalClient clt = new LocalClient(this, connected);
        clt.setIdentifier(identifier);

        if (connected) {
            clt.setId(clients.generateBusId());
            clients.addClient(clt);
            clt.setConnected(true);
        }
        return clt;
    }

    protected Map<String, Object> getLoginData(ClientSession client) {
        // The shallow clone gives each client its own map, so the per-client id, heartbeat period,
        // protocol version, proxy id and services list stay out of the shared loginData.
        final HashMap<String, Object> map = (HashMap<String, Object>) loginData.clone();
        map.put("ibus.clt.id", client.getId());
        map.put(LoginData.HEARTBEAT_PERIOD, hbPeriod);
        map.put("proto.version", LoginData.CURRENT_PROTO_VERSION);
        
        if(proxyAgent != null) {
            map.put("proxy.agent.id", proxyAgent.getId());
        }

        map.put("services", getServices());
        return map;
    }

    private synchronized String getServices() {
        // Joins the non-null service ids with commas, leaving out the default null key, and
        // returns an empty string when none remain. Keys {null, "a", "b"} give "a,b" or "b,a",
        // following HashMap order.
        final StringBuilder sb = new StringBuilder(32);
        for (String svc : loginCheckers.keySet()) {
            if (svc != null) {
                sb.append(svc).append(',');
            }
        }
        return sb.length() > 0 ? sb.deleteCharAt(sb.length()-1).toString() : "";
    }

    private Map<String, Object> validateLogin(ClientSession client, Map<String, Object> logon) throws Exception {
        try {
            // A rejection is logged with its message and rethrown, so the logon fails.
            return getLoginChecker(client, logon).validateLogin(client, logon);
        } catch (Exception e) {
            log.info("Login rejected due to: " + e.getMessage());
            throw e;
        }
    }

    private synchronized LoginChecker getLoginChecker(ClientSession client, Map<String, Object> logon) {
        // The requested service comes from "ibus.service" and, when present, is recorded on the
        // session. A null id finds the default checker when one was registered under the null key.
        final String serviceId = (String) logon.get("ibus.service");

        if (serviceId != null) {
            client.setServiceId(serviceId);
        }

        LoginChecker lc = loginCheckers.get(serviceId);
        // With no exact match but at least one checker, a single checker is used as the fallback.
        // Otherwise the logon is rejected. Checkers {"a"} with request "b" uses "a"; checkers
        // {"a","c"} with request "b" throws. Passwords are hidden in the logged logon map.
        if (lc == null && (!loginCheckers.isEmpty())) {
            final String clientIdentification = "Client " + PropertiesUtils.hidePasswords(String.valueOf(logon)) + 
                    " from " + client.getHost() + "/" + client.getIP();
            log.warn("IBus service %s not found for %s", serviceId, clientIdentification );
            if (loginCheckers.size() == 1) {
                lc = loginCheckers.values().iterator().next();
                log.warn("Returning the only service we know: " + lc);
                return lc;
            }
            if (serviceId == null) {
                throw new RuntimeException(clientIdentification +
                                           " has not specified any valid serviceId. Expecting one of " + loginCheckers.keySet());
            }
            throw new RuntimeException("Unknown serviceId: " + serviceId + " (available: " +
                                       loginCheckers.keySet() + ") requested by " + 
                                       clientIdentification + 
                                       ": rejecting. Possible configuration issue (client/server protocol mismatch, server to old to support requested service, other)");
        }
        return lc;
    }

    @Override
    public void logon(ClientSession client, Map<String, Object> logon) throws Exception {
        Map<String, Object> map = null;

        // 1. call check IP
        clients.checkNewTcpClient(client);
        // 2. check publisher compatibility
        publisherFactory.checkCompatibility(client);
        
        // 3. create client id
        client.setId(clients.generateBusId());

        // 4. call checkLogin
        if (!loginCheckers.isEmpty()) {
            try {
                // Proxy sessions skip validation unless _PROXY_CHECK_LOGIN is set.
                if (!client.isProxy() || SrvPI._PROXY_CHECK_LOGIN.getBoolean(this)) {
                    // proxy logins are only checked when configured
                    map = validateLogin(client, logon);
                }
            } catch (Exception ex) {
              // NullPointerExceptions, and exceptions whose message fails Python.not, are logged
              // in full with the exception, so the client details reach the log before the
              // exception is rethrown.
              if(ex instanceof NullPointerException || Python.not(ex.getMessage())) {
                // direct log to display client details.
                log.error(ex, ex);
              }
              throw ex;
            }
        }
        // else there is no login checker --> no logon control required

        // 5. addClient
        if (map == null) {
            map = getLoginData(client);
        } else {
            // The checker's map is copied first and server login data is added on top, so server
            // keys override same-named checker keys.
            map = new HashMap<>(map);
            map.putAll(getLoginData(client));
        }
        
        // 6. Add transport data
        publisherFactory.addLoginData(client, map);
        
        client.setServerData(map);
        
        // Registration, logged-on state and the logged counts change together under the client
        // manager's lock.
        synchronized (clients) {
            clients.addClient(client);
            client.setLoggedOn();
            log.info("%s logged on - number of clients: %d (%s through TCP)", client, clients.getCount(), clients.getTcpCount());
        }

        // 7. send response            
        client.sendLogonResponse(map);

        // 8. notify cltListeners
        fireClientConnected(client);
    }

    protected void fireClientConnected(ClientSession client) {
        // A failing listener is logged and skipped, so the remaining listeners are still notified.
        for (ClientConnectionListener lis : cltListeners.getListenerList()) {
            try {
                lis.clientConnected(client);
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    public ClientSession kick(int clientId) {
        // Logs the session out before closing it. An unknown id throws UnknownBusIDException
        // instead of returning null.
        final ClientSession old = clients.getClient(clientId);
        if (old != null) {
            loggedOut(old);
            old.close();
            return old;
        } else {
            throw new UnknownBusIDException(clientId);
        }
    }

    @Override
    public void kick(ClientRef client) {
        final ClientSession old = clients.getClient(client.getId());
        // Acts only when the registered session is this very object. A different session under the
        // same id throws, and no session at all leaves nothing to do.
        if (old == client) {
            loggedOut(old);
            old.close();
        } else if (old != null) {
            throw new IllegalArgumentException("Cannot kick " + client);
        }
    }

    @Override
    public void loggedOut(ClientSession client) {
        // Logging, RPC cleanup and disconnect listeners run only when removeClient reports a
        // removal. Proxy handling and unsubscription below run in every case.
        if (clients.removeClient(client)) {
            // The connected time is clamped to at least 1 ms so the rate never divides by zero.
            // 0.9765625 equals 1000/1024 and turns bytes per millisecond into KiB per second:
            // 2,048,000 bytes over 1000 ms gives 2048 × 0.9765625 = 2000 KiB/s.
            long time = Math.max(1, System.currentTimeMillis() - client.getCreationTime());
            log.info("%s logged out - clients: %d (%d through TCP). Connected for %s, Data sent: %s (avg %s KiB/s)",
            client,
            clients.getCount(),
            clients.getTcpCount(),
            TimeHelper.MILLISECONDS.humanize(time),
            SizeUnit.humanize(client.getBytesSent()),
            MathHelper.roundDecimals(0.9765625 * client.getBytesSent() / time, 1)
            );
            cleanRPC(client.getId());
            for (ClientConnectionListener lis : cltListeners.getListenerList()) {
                try {
                    lis.clientDisconnected(client);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

        }

        if (client.isProxy()) {
            // A proxy's virtual clients are logged out recursively through this same method.
            for (ClientSession cs : clients.getVirtualClients(client.getId())) {
                loggedOut(cs);
            }
        }
        
        topicManager.unsubscribeAll(client);
    }

    @Override
    public void setLoginChecker(LoginChecker checker) {
        setLoginChecker(null, checker);
    }

    @Override
    public synchronized void setLoginChecker(String serviceId, LoginChecker checker) {
        // A null checker removes the entry for that service id. A null service id addresses the
        // default checker.
        if (checker == null) {
            loginCheckers.remove(serviceId);
        } else {
            loginCheckers.put(serviceId, checker);
        }
    }

    @Override
    @Deprecated
    public void addListener(BusSrvListener listener) {
        // The deprecated listener is registered for both connection events and old-style
        // subscription events. removeListener undoes both.
        cltListeners.add(listener);
        oldSubListeners.add(listener);
    }
      
    @Override
    public void addClientConnectionListener(ClientConnectionListener listener) {
        this.cltListeners.add(listener);    
    }
    
    @Override
    public void removeClientConnectionListener(ClientConnectionListener listener) {
        this.cltListeners.remove(listener);
    }

    /**
     * Adds the given helper, see {@link #addNameSpaceHelper(NameSpaceHelper)}.
     */
    @Override
    public void setNameSpaceHelper(NameSpaceHelper helper) {
        // Adds to the helpers already present instead of replacing them.
        addNameSpaceHelper(helper);
    }
    
    @Override
    public void addNameSpaceHelper(NameSpaceHelper helper) {
        this.topicManager.addNameSpaceHelper(helper);
    }
    
    @Override
    public ServerNameSpaceImpl getNameSpace(String prefix) {
        return topicManager.getNameSpace(prefix, /* create */ true);  
    }

    @Override
    public ServerNameSpaceImpl getNameSpace(String prefix, boolean create) {
        return topicManager.getNameSpace(prefix, create);  
    }
    
    public ServerNameSpaceImpl getNameSpace(int id) {
        return topicManager.getNameSpace(id);
    }

    @Deprecated
    public void removeListener(BusSrvListener listener) {
        cltListeners.remove(listener);
        oldSubListeners.remove(listener);
    }
    
    @Override
    public void addSubscriptionListener(SubscriptionListener listener) {
        subListeners.add(listener);
    }
    
    @Override
    public void removeSubscriptionListener(SubscriptionListener listener) {
        subListeners.remove(listener);        
    }
    
    public void notifySubscription(boolean subs, SPTopicPublisher pub, ClientSession clt) {
        // The full topic string is computed once, and only when some old-style listener exists.
        if (oldSubListeners.getListenerCount() > 0) {
            final String fullTopic = pub.getFullTopic();
            for (BusSrvListener lis : oldSubListeners.getListenerList()) {
                try {
                    lis.subscriptionEvent(clt, subs, pub.getTopicId(), fullTopic);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }

        // Each listener failure is logged and skipped, so every listener is still called.
        for (SubscriptionListener lis : subListeners.getListenerList()) {
            try {
                lis.subscriptionEvent(pub, clt, subs);
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    @Override
    public void dispose() {
        // Shuts down every client, not only TCP ones, then releases the indicators logger and the
        // hooks. disconnect does neither of the last two.
        shutdown(false);
        Dispose.dispose(new Disposeable[]{indicatorsLogger, hooks});
    }

    /**
     * Disconnects all TCP clients and forces TCP socket closure.
     * Close acceptor if any.
     */
    @Override
    public void disconnect() {
        shutdown(/*onlyTCP*/ true);
    }
    
    private void shutdown(boolean onlyTCP) {
        // The flag is cleared so a later init can configure async flush again.
        asyncFlushConfigured.set(false);
        Dispose.dispose(acceptor, publisherFactory, asyncFlushManager);
        clients.disconnectAllClients(onlyTCP);
        if (flusherPool != null) {
            if (flusherPool instanceof ExecutorService) {
                try {
                    ((ExecutorService) flusherPool).shutdownNow();
                    ((ExecutorService) flusherPool).awaitTermination(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(e);
                    }
                }
            } else if (flusherPool instanceof Disposeable) {
                Dispose.dispose((Disposeable) flusherPool);
            }
        }
    }

    /**
     * Should not be used at server side... depending on local namespace. 
     * Prefer use of {@link #getNameSpace(String)}.
     */
    @Override
    @Deprecated
    public int getTopicId(String topic, boolean create) {
        // The null namespace means the topic manager's default namespace.
        return topicManager.getTopicId(null, topic, create);
    }
    
    @Override
    public int getTopicId(String topic) {
        return topicManager.getTopicId(/*namespace*/null, topic, true);
    }
    
    @Override
    public ClientSession getSession(int id, boolean strict) {
        return clients.getClient(id, strict);
    }

    public long getHeartbeatPeriod() {
        return this.hbPeriod;
    }

    @Override
    public Properties getProperties() {
        return this.info;
    }

    /**
     * Sends given header and buffer to given peer.
     * 
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void sendPeer(int peer, byte [] header, byte [] buf, int off, int len, boolean flush) throws IOException {
        // Uses the strict lookup and sends the header followed by the slice.
        clients.getClient(peer, true).recv(header, buf, off, len, flush);
    }
    
    /**
     * Forwards a complete frame to the given peer, keeping the original array.
     */
    public void sendPeer(int peer, byte [] buf, int off, int len, boolean flush) throws Exception {
    	clients.getClient(peer, true).receiveFrame(buf, off, len, flush, /*reuse*/ false);
    }

    public void addLoginData(String key, Object value) {
        // Only clients that log on after this call receive the entry, because getLoginData clones
        // the map at logon.
        loginData.put(key, value);
    }

    @Override
    public String getTopic(int topicId) {
        return topicManager.getTopic(topicId);
    }

    public void addSysCall(byte syscall, SysHandler handler) {
        // Replaces any handler already in that slot, built-in ones included. A negative code does
        // not fit the array.
        sys[syscall] = handler;
    }

    @Override
    public FlushManager getFlushManager() {
        return asyncFlushManager;
    }

    @Override
    public Executor getFlusherPool() {
        return flusherPool;
    }

    @Override
    @ManagedAttribute(kind="default",description="Local TCP port for this i-bus server.")
    public int getLocalPort() {
        // Returns -1 when no acceptor was created, as on the port-multiplexer path.
        return acceptor == null ? -1 : acceptor.getLocalPort();
    }

    /**
     * Adds an RPC object in the repository, and publish it.
     * @param wrap
     */
    public void publishRPC(RPCWrapper<?> wrap) {
        // The wrapper is stored before its bytes are published on "__rpc_objects" from bus 0, so
        // it is in the repository before subscribers see it.
        repos.add(wrap);
        publish(/* from */ 0, "__rpc_objects", wrap.toBytes());
    }

    public void publishDeadRPCs(int busId, Collection<RPCWrapper<?>> wrappers) {
        // The 8-byte message carries the bus id in its first four bytes and leaves the rest zero.
        final byte [] buf = new byte[8];
        BAIO.writeInt(busId, buf, 0);
        publish(/* from */ 0, "__rpc_objects_disco", buf);
    }
    
    public void cleanRPC(int busId) {
       Collection<RPCWrapper<?>> r = repos.remove(busId);
       // An announcement goes out only when the departing bus had RPC objects. loggedOut calls
       // this for each removed client.
       if (!r.isEmpty()) {
           publishDeadRPCs(busId, r);
       }
    }

    public RemoteRepos getRemoteRepos() {
        return repos;
    }
    
    public RPCInfoCache getRPCInfoCache() {
        return this.rpcInfo;
    }

    public int getSessionCount() {
        return this.clients.getCount();
    }

    @Override
    public SrvKeyMgmt.SessionKeyMgmt create(ClientSession session, Map<String, Object> map) {
        try {
            // Checked exceptions from key management come back as runtime exceptions, keeping this
            // method free of a throws clause.
            return keyMgmt.create(session, map);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public TopicPublisherFactory getPublisherFactory() {
        return this.publisherFactory;
    }
    
    /**
     * Returns the default timer used by this server instance. It may be used to
     * schedule calls that are not blocking.
     */
    @Override
    public LLTimer getTimer() {
        return timer;
    }

    @Override
    public PublicKey getPublicKey() {
        return keyMgmt.getPublicKey();
    }

    @Override
    public boolean isEncryptionEnabled() {
        return keyMgmt.isEnabled();
    }

    @Override
    public void onAccept(Socket socket, InputStream in, OutputStream out) throws Exception {
        // Invoked for sockets that the port multiplexer assigns to this service. The session is
        // built from the socket and its input stream.
        new TCPClient(this, socket, in);
    }
    
    public ServerNameSpaceImpl getDefaultNameSpace() {
        return this.topicManager.getDefaultNameSpace();
    }

    @Override
    public String generateMappingFiles(File saveDir) throws IOException {
        // The first call fixes the suffix from the current time and registers a RosettaHook for
        // saveDir. Later calls return the same suffix and add no further hook.
        if(generateMappingFileSuffix == null) {
            final String suffix = DateFormats.YYYYMMDDHHMMSS.format(new Date());
            addServerHook(new RosettaHook(getContext(), saveDir, suffix));
            generateMappingFileSuffix = suffix;
        }
        return generateMappingFileSuffix;
    }

    private void addServerHook(ServerHook hook) {
        this.hooks.addHook(hook);
    
    }
    
    public SrvKeyMgmt getKeyMgmt() {
        return keyMgmt;
    }
}
