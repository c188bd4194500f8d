/*
 * Keeps one process's view of a service-oriented network: its locally registered services, the
 * remote processes, gateways and hosts it knows, and the lazily built APIs. A local registration
 * waits for the implementation to be ready and, for client links, for a pre-registration round
 * trip, then finishes on the event queue. Shared services are added to the location cache and
 * broadcast over the ContextLink. A query for a service that is not yet local creates one
 * ServiceStateManager per "type-name" key in requests. That entry is completed either by a later
 * local registration, which removes it, or by remote service info arriving on the queue thread.
 * Most network calls go through the link, so setLink is expected before authentication, failover
 * or broadcasting, and dispose tears everything down in a fixed order.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.Warning;
import com.dorsavia.event.EventListenerList;
import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.soa.API;
import com.dorsavia.soa.APILoader;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.ClockInfo;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.KillRequest;
import com.dorsavia.soa.KillResponse;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.ResetPasswordResponse;
import com.dorsavia.soa.SOAAcceptor;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceLocationEvent;
import com.dorsavia.soa.ServiceLocationSubscriber;
import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceMetaListener;
import com.dorsavia.soa.UnknownHostException;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.proto.ProcessConnector;
import com.dorsavia.soa.impl.proto.ProcessGateway;
import com.dorsavia.soa.impl.proto.SPClientService;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;
import com.dorsavia.soa.impl.proto.ibus.IbusConnector;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.soa.util.idgen.IdUtil;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.StreamSupport;

public class SOAContextImpl implements SOAContext {

	private final Log log;
	/**
	 * Read once when the class loads, from the system property SOAContext.locateTimeout, with a
	 * default of 300*1000 = 300000. Each instance copies it into locateTimeout, so one context can
	 * change its own value without touching others.
	 */
	private static final long LOCATE_TIMEOUT = Long.getLong("SOAContext.locateTimeout", 300*1000);

	private final LocalServices localServices;
	/**
	 * One ProcessManager per remote process id, created on first use by getProcess, including from
	 * onDisconnect and getClockInfo.
	 */
	private final ConcurrentMap<String, ProcessManager> processManagers = new ConcurrentHashMap<>();
	/**
	 * Pending lookups keyed by key(type, name), for example "com.x.Foo-main". An entry is removed
	 * when a non-client local service with that key registers or when disposeService drops it;
	 * remote info alone leaves it in place.
	 */
	private final ConcurrentMap<String, ServiceStateManager<?>> requests = new ConcurrentHashMap<>();
	private final ServiceLocationCache serviceLocation;
	/**
	 * Gateways by id, built reflectively by getGateway; Hashtable so unlocked readers see
	 * consistent entries.
	 */
	private final Map<String, ProcessGateway> gateways = new Hashtable<>();
	private final Map<Class<?>, API<?>> apis = new ConcurrentHashMap<>();
	private final EventQueue queue;
	/**
	 * Both lists are disposed in reverse order of insertion by clearAndDispose; the high list goes
	 * first of all in dispose.
	 */
	private final Vector<Disposeable> disposables = new Vector<>();
	private final Vector<Disposeable> disposablesHigh = new Vector<>(); // dispose first
	private final AppContext appContext;
	private final String processId;
	long locateTimeout = LOCATE_TIMEOUT;
	long requestTimeout = 5000;
	long authTimeout = 60*1000; // 1 minute
	long retryDelay = 600;
	/**
	 * retryDelay and maxAttempts are always set together through setRetrySettings, and the
	 * reconnect pair through setReconnectRetrySettings.
	 */
	int maxAttempts = 0;
	int reconnectMaxAttempts = 0;
	long reconnectRetryDelay = 5000;
	
	private ContextLink link;
	private ProcessInfo processInfo;
	/**
	 * Written under the instance lock in initMultiplexer and cleared in dispose, but read without
	 * the lock in getPortMultiplexer and setServerInfo, so volatile makes those reads see the
	 * latest write.
	 */
	private volatile PortMultiplexer portMultiplexer;
	private final EventListenerList<ServiceMetaListener> listeners = EventListenerList.create(ServiceMetaListener.class);
	private final Map<String, HostInfo> hostInfoById = new Hashtable<>();
	private long seed;
	private long connectTime;
	private int sessionId;
	/**
	 * When false, a registration whose impl is an SPClientService is never shared, even if the
	 * caller asked for shared.
	 */
	private boolean allowRegisterClientService;
	private User user;
	private String runDir = ".";
	private String overriddenNetwork;
	private Function<KillRequest,Promise<KillResponse>> killHook;
	private ExitHook exitHook;
	/**
	 * Zero or negative means not yet chosen; setServerInfo then copies the port from the
	 * ProcessInfo.
	 */
	private int port;
	private boolean acceptor;
	private String hostId;
	private FailoverInfo failoverInfo;
	private ProcessRun runInfo;
	private boolean suspended;
	/**
	 * Created lazily by onActivate and resolved once the context is not suspended; guarded
	 * together with suspended by this object's monitor.
	 */
	private PromiseImpl<SOAContext> onActivate;

	public void setExitHook(ExitHook hook) {
		this.exitHook = hook;
	}
	
	@Deprecated
	public SOAContextImpl(String processId) {
		// Builds a DefaultAppContext named after the process id.
		this(new DefaultAppContext(processId), processId);
	}

	public SOAContextImpl(AppContext appContext, String processId) {
		this.appContext = appContext;
		this.processId = processId;
		this.log = Logging.get(SOAContextImpl.class, processId);
		// LocalServices receives this context before the queue exists, so its constructor must not
		// use the queue.
		this.localServices = new LocalServices(this);
		// Named "SOAContext:" plus the process id; lag detection is configured with periods 10000
		// and 1000.
		this.queue = new EventQueueBuilder().extendEventQueue(true).name("SOAContext:" + getProcessId()).
				lagDetectPeriod(10000).lagDetectTimeout(1000).
				context(appContext).
				get();
		// Built after the queue because the cache is handed that queue.
		this.serviceLocation = new ServiceLocationCache(queue, this);
		this.seed = new SeedGenerator().generateSeed();
		this.connectTime = IdUtil.getConnectTime();
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getHostId() {
		// Precedence is an explicit setHostId value, then the host of processInfo; with neither
		// set the literal "unknown-host-id" is returned.
		if (this.hostId != null) return hostId;
		if (this.processInfo == null) return "unknown-host-id";
		return processInfo.getHostInfo().getId();
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setNetwork(String network) {
		this.overriddenNetwork = network;
	}

	@Deprecated
	public SOAContextImpl(ProcessInfo info) {
		this(info.getProcessId());
		// publish is false, and the link is still null at this point, so nothing is sent.
		setServerInfo(info, false);
	}

	@Deprecated
	public SOAContextImpl(ProcessInfo info, PortMultiplexer portMultiplexer) {
		this(info.getProcessId());
		// Assigned before setServerInfo so that its portMultiplexer == null check skips
		// initMultiplexer and this multiplexer is kept.
		this.portMultiplexer = portMultiplexer;
		setServerInfo(info, false);
	}

	public synchronized void initMultiplexer() {
		// Idempotent: a second call, or one after a multiplexer was supplied, does nothing.
		if (portMultiplexer != null) return;
		try {
			portMultiplexer = new PortMultiplexer(getAppContext(), "SOA-Listen:" + getProcessId(), null, port);
			// setAcceptor must run before this method; a multiplexer created while acceptor is
			// false never gets an AcceptorService.
			if (acceptor) {
				AcceptorService acceptorService = new AcceptorService(portMultiplexer, new SOAAcceptor(this));
				getAppContext().registerService(AcceptorService.class, acceptorService);
			}
			// The listening thread starts only after any AcceptorService is registered with the
			// app context.
			portMultiplexer.startThread();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getProcessId() {
		return processId;
	}

	public int getPort() {
		return port;
	}

	public void onConnectSOA() {
		// Every pending request is told about the reconnection, then each shared local service is
		// broadcast again over the link. The link must already be set, or this throws
		// NullPointerException.
		for (ServiceStateManager<?> req: requests.values()) {
			req.onConnectSOA();
		}
		for (LocalServiceInfo<?> info: localServices.getSharedServices()) {
			link.broadcast(info);
		}
	}

	public void onDisconnect(ProcessConnector connector) {
		// A disconnect for an id never seen creates a ProcessManager and immediately marks it
		// down.
		getProcess(connector.getProcessId()).onProcessDown();
	}

	private ServiceStateManager<?> getPendingRequest(ServiceInfo info) {
		return requests.get(info.getKey());
	}

	public ProcessManager getProcess(String processId) {
		// ConcurrentHashMap rejects null keys with NullPointerException; this check gives a
		// clearer message first.
		if (processId == null) {
			throw new IllegalArgumentException("Null processId");
		}
		return processManagers.computeIfAbsent(processId, id -> new ProcessManager(id, this));
	}

	@Override
	public <T extends Service<T>> Promise<ServiceInfo> registerService(T impl) {
		// The interface is guessed from the class and the service is shared by default.
		return registerService(guessInterface(impl), impl, impl.getName(), true);
	}

	@Override
	public <T extends Service<T>> Promise<ServiceInfo> registerService(T impl, boolean shared) {
		return registerService(guessInterface(impl), impl, impl.getName(), shared);
	}

	@Override
	public <T extends Service<T>> Promise<ServiceInfo> registerService(Class<T> type, T impl) {
		return registerService(type, impl, impl.getName(), true);
	}

	@Override
	public <T extends Service<T>> Promise<ServiceInfo> registerService(Class<T> type, T impl, String name,
			final boolean shared) {
		return Promise.compose(() -> {
			// The impl must also be an SPService; the cast and all checks below run inside the
			// composed promise.
			SPService<T> sp = (SPService<T>) impl;
			if (impl.getContext() != this) {
				throw new IllegalArgumentException("Registering service belonging to other context: " + impl);
			}
			// Only a warning: a context without ProcessInfo still registers the shared service but
			// cannot broadcast it yet.
			if (shared && getProcessInfo() == null) {
				log.warn("Registering shared service %s in an inaccessible context (not a server)", impl);
			}
			// The short overloads pass impl.getName() themselves, so only this four-argument form
			// can reach this exception.
			if (!Objects.equals(name, impl.getName())) {
				throw new IllegalStateException(String.format(
						"Inconsistency between service name(%s) and name under which it is registered(%s)",
						impl.getName(), name));
			}
			boolean isClient = impl instanceof SPClientService;
			// Example: shared=true, impl is an SPClientService, allowRegisterClientService=false
			// gives shouldShare=false. The log line below still prints the requested shared=true.
			boolean shouldShare = shared && (this.allowRegisterClientService || !isClient);
			LocalServiceInfo<T> info = new LocalServiceInfo<>(this, impl, shouldShare);
			// Order matters: the impl must be ready before pre-registration, and the registry
			// changes run on the event queue so they are serialised with the other queue work.
			return impl.onReady()
					.thenCompose(s -> preRegister(info))
					.thenApplyAsync((s) -> {
						// A second registration of the same type and name fails the promise here,
						// and fail(log::error) logs it.
						T prev = localServices.getService(type, name);
						if (prev != null) {
							throw new IllegalStateException("Service conflict: " + type.getName() + ":" + name
									+ " already registered (from process "
									+ prev.getServiceManager().getProcessInfo().getProcessId() + ")");
						}
						// accepted as a new service
						log.info("Registering service %s-%s%s (%s, shared=%s)", type.getName(), name, impl.getServiceMetaData(),
								impl.getClass(), shared);
						// Only listeners present now are copied onto the new service's manager;
						// addMetaListener later pushes new listeners to pending requests, not to
						// services that are already registered.
						for (ServiceMetaListener lis : listeners.getListenerList()) {
							sp.getServiceManager().addListener(lis);
						}
						localServices.registerService(impl, shouldShare);
						if (shouldShare) {
							sp.addFrontEnds();
						}
						if (shouldShare) {
							serviceLocation.add(info);
							// Without a link or ProcessInfo the broadcast is skipped; setLink
							// later broadcasts every shared service once it is ready.
							if (this.link != null && this.getProcessInfo() != null) {
								link.broadcast(info);
							}
						}
						// Client proxies never satisfy a pending request, so a local query for the
						// same key keeps waiting for the real service.
						if (!isClient) {
							ServiceStateManager<?> req = getPendingRequest(info);
							if (req != null) {
								req.onLocalService(impl);
								requests.remove(info.getKey());
							}
						}
						return (ServiceInfo) info;
					}, queue);
		}).fail(log::error);

    }

	private Promise<String> preRegister(ServiceInfo info) {
		// Resolves at once with "" unless the service is shared, a link and ProcessInfo exist and
		// the link is not the server side; only that case asks the link to pre-register.
		if (!info.isShared() || this.link == null || this.getProcessInfo() == null || this.link.isServer()) {
			return Promise.resolvedPromise("");
		}
		return link.preRegister(info);
	}

	public void addHostInfo(HostInfo host, boolean publish) {
		HostInfo old = hostInfoById.get(host.getId());
		// An equal entry for the same id is ignored; a new or changed host is stored and, on a
		// server link with publish set, published.
		if (old != null && old.equals(host)) {
			if (log.isDebugEnabled()) {
				log.debug("Ignoring host change: old=%s new=%s", old, host);
			}
		}
		else {
			log.info((old == null ? "Adding" : "Updating") + " host: " + host);
			hostInfoById.put(host.getId(), host);
			if (publish && this.link != null && link.isServer()) {
				link.publishHost(host);
			}
		}
	}

	public HostInfo[] getHosts() {
		// Hashtable methods lock the table itself, so holding that lock keeps puts out while the
		// copy is made.
		synchronized (hostInfoById) {
			return hostInfoById.values().toArray(new HostInfo[0]);
		}
	}

	public void onProcessDown(String processId) {
		serviceLocation.onProcessDown(processId);
	}

	public ServiceInfo getServiceInfo(String type, String name) {
		return serviceLocation.getServiceInfo(type, name);
	}

	public String generateAuthToken(String processId, HostInfo hostInfo, long expiry) {
		return getServerLink().generateAuthToken(processId, hostInfo, expiry);
	}

	public void setPasswordTokenMaxAge(long millis) {
		getServerLink().setPasswordTokenMaxAge(millis);
	}

	public ContextServerLink getServerLink() {
		// Fails on a client link; callers such as generateAuthToken therefore only work in the
		// server process.
		if (this.link.isClient()) {
			throw new IllegalStateException("This context is not a server");
		}
		return (ContextServerLink) link;
	}

	public long getSeed() {
		return seed;
	}

	public long getConnectTime() {
		return connectTime;
	}
	
	public int getSessionId() {
		return sessionId;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	/**
	 * Every service implements these two, so guessInterface skips them when looking for the
	 * specific service interface.
	 */
	static Set<Class<?>> IGNORED_INTERFACES = new HashSet<Class<?>>() {{
		add(Service.class); add(SPService.class);
	}};

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public void disposeService(String type, String name) {
		// Acts only when a local service exists under type and name; a pending request under the
		// same key is then removed and disposed too.
		SPService<?> service = getService(type, name);
		if (service != null) {
			Dispose.dispose(service);
			ServiceStateManager<?> remove = requests.remove(key(type, name));
			if (remove != null) remove.dispose();
			localServices.remove(type, name);
		}
	}
	
	public Collection<ProcessGateway> getGateways() {
		// Returns a copy, so callers can iterate while gateways are added.
		return new ArrayList<>(this.gateways.values());
	}
	
	private static <T> Class<T> guessInterface(T impl) {
		// AbstractService states its interface directly, so the reflection walk below is skipped.
		if (impl instanceof AbstractService) return ((AbstractService)impl).getInterface();
		String className = impl.getClass().getName();
		Class<?> cls = impl.getClass();
		Set<Class<?>> found = new HashSet<>();
		// Walks the class and its superclasses and looks at their direct interfaces only. Example:
		// class A implements Foo and Bar, with Bar extending Foo and Foo extending Service: the
		// merge keeps Foo, so Foo is the result.
		while (cls != null) {
			for (Class<?> i : cls.getInterfaces()) {
				if (!IGNORED_INTERFACES.contains(i) && Service.class.isAssignableFrom(i)) {
					mergeIntoInterfaceList(found, i);
				}
			}
			cls = cls.getSuperclass();
		}
		if (found.isEmpty()) {
			throw new RuntimeException("Could not guess the Service interface implemented by " + className);
		}
		// Two unrelated Service interfaces cannot be chosen between; the caller must use an
		// overload that takes the class.
		if (found.size() > 1) {
			throw new RuntimeException("Class " + className
					+ " implements several Service interfaces. Please specify which one must be registered among "
					+ found);
		}
		return (Class<T>) found.iterator().next();
	}

	/**
	 * Add the given interface to the found set unless the same interface or one
	 * of its superinterfaces is already there; a subinterface already present
	 * is replaced by it.
	 */
	private static void mergeIntoInterfaceList(Set<Class<?>> found, Class<?> ifc) {
		Iterator<Class<?>> it = found.iterator();
		while (it.hasNext()) {
			Class<?> c = it.next();
			if (c.isAssignableFrom(ifc)) return; // already covered
			// Only the first subinterface met is swapped out before returning; if two sibling
			// subinterfaces were already present, the other stays and guessInterface then reports
			// several interfaces.
			if (ifc.isAssignableFrom(c)) { // more general
				it.remove();
				found.add(ifc);
				return;
			}
		}
		// new branch
		found.add(ifc);
	}

	@Override
	public SPService<?> getService(String type, String name) {
		return (SPService<?>) localServices.getService(type, name);
	}

	@Override
	public <T extends Service<T>> T queryService(Class<T> type, String name, long timeout)
			throws InterruptedException, TimeoutException, ExecutionException {
		// Blocks the calling thread for up to timeout milliseconds; expiry surfaces as
		// TimeoutException from the future.
		return this.queryService(type, name).future().get(timeout, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public <T extends Service<T>> Promise<T> selectService(boolean local, Class<T> type, Object... metaData) {
		PromiseImpl<T> promise = new PromiseImpl<>();
		locate(type, new ServiceLocationSubscriber() {
			Subscription sub;
			
			@Override
			public void onSubscribe(Subscription sub) {
				this.sub = sub;
			}
			
			@Override
			public void onError(Subscription sub, Object source, Throwable t) {
				promise.reject(t);
			}
			
			@Override
			public void onNext(ServiceLocationEvent e) {
				// With local set, events from other processes are skipped and the subscription
				// stays open until one from this process arrives.
				if (local && !Objects.equals(e.getProcessId(), SOAContextImpl.this.getProcessId())) return;
				promise.bindOutcome(e.queryService());
				// Relies on onSubscribe having stored sub before the first onNext.
				sub.cancel();
			}
		}, PropertiesUtils.create(metaData));
		return promise;
	}

	@Override
	public <T extends Service<T>> Promise<T> queryService(Class<T> type, String name) {
		// Runs on the event queue. An existing local service resolves through its onReady;
		// otherwise all callers for the same key share one ServiceStateManager promise. A null
		// name, from queryService(type), gives the key "Type-null".
		return Promise.composeAsync(() -> {
			T res = getService(type, name);
			if (res != null) return res.onReady();
			if (log.isDebugEnabled()) {
				log.debug("Querying service %s-%s while instance=null", type, name);
			}
			return getFSM(type, name).getPromise();
		}, this.queue);
	}

	@Override
	public <T extends Service<T>> Subscription locate(Class<T> service, ServiceLocationSubscriber subscriber) {
		// The class is reduced to its name, so class-based and string-based locate calls reach the
		// same cache entries.
		return serviceLocation.locate(service.getName(), subscriber, null);
	}

	@Override
	public Subscription locate(String serviceType, ServiceLocationSubscriber subscriber) {
		return serviceLocation.locate(serviceType, subscriber, null);
	}

	@Override
	public <T extends Service<T>>  Subscription locate(Class<T> service, ServiceLocationSubscriber subscriber,
			Properties meta) {
		return serviceLocation.locate(service.getName(), subscriber, meta);
	}

	@Override
	public Subscription locateAll(ServiceLocationSubscriber subscriber) {
		return serviceLocation.locateAll(subscriber);
	}
	
	@Override
	public <T extends Service<T>> T getService(Class<T> type, String name) {
		return localServices.getService(type, name);
	}

	private <T extends Service<T>> ServiceStateManager<T> getFSM(Class<T> type, String name) {
		String key = key(type.getName(), name);
		// computeIfAbsent guarantees a single manager per key even with concurrent queries.
		return (ServiceStateManager<T>) requests.computeIfAbsent(key, k -> createSSM(type, name));
	}

	private String key(String type, String name) {
		return type + "-" + name;
	}

	private <T extends Service<T>> ServiceStateManager<?> createSSM(Class<T> type, String name) {
		if (log.isDebugEnabled()) {
			log.debug("Creating SSM for %s-%s", type, name);
		}
		ServiceStateManager<T> ssm = new ServiceStateManager<>(this, type, name);
		// Attaching the meta listeners is deferred to the event queue rather than done inside
		// computeIfAbsent.
		queue.testInvokeLater(() -> ssm.addListeners(this.listeners));
		return ssm;
	}

	@Override
	public void addDisposeable(Disposeable dis, boolean disposeFirst) {
		if (disposeFirst) this.disposablesHigh.add(dis);
		else this.disposables.add(dis);
	}

	@Override
	public void addDisposeable(Disposeable dis) {
		this.disposables.add(dis);
	}

	@Override
	public void addMetaListener(ServiceMetaListener listener) {
		// Runs on the event queue. A listener already present is ignored; a new one is also added
		// to every pending request.
		queue.testInvokeLater(() -> {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				for (ServiceStateManager<?> s : requests.values()) {
					s.addListener(listener);
				}
			}
		});
	}

	@Override
	public void removeMetaListener(ServiceMetaListener listener) {
		queue.testInvokeLater(() -> {
			listeners.remove(listener);
			for (ServiceStateManager<?> s : requests.values()) {
				s.removeListener(listener);
			}
		});
	}

	@Override
	public HostInfo getHostInfo(String hostId) throws UnknownHostException {
		// Only hosts added through addHostInfo are known; any other id throws this package's
		// UnknownHostException.
		HostInfo hi = hostInfoById.get(hostId);
		if (hi == null) {
			throw new UnknownHostException(hostId);
		}
		return hi;
	}

	@Override
	public String getHostAddress(String hostId) throws UnknownHostException {
		// The address is chosen for the network returned by getCurrentNetwork.
		return getHostInfo(hostId).getAddressFromNetwork(getCurrentNetwork());
	}

	@Override
	public EventQueue getEventQueue() {
		return this.queue;
	}

	@Deprecated
	@Override
	public Promise<User> authenticate(final String login, String password) {
		// A null password becomes an empty char array rather than an error.
		return authenticateWithPassword(login, password==null ? new char[0] : password.toCharArray());
	}
	
	@Override
	public Promise<User> authenticateWithPassword(final String login, char[] password) {
		// login must be non-null and the link must already be set.
		return this.link.authenticateUser(Objects.requireNonNull(login, "Null login"), password);
	}

	public void setUser(User u) {
		// Once a user is set, only a user with the same login may replace it; a different login
		// throws.
		if (user != null && !user.getLogin().equals(u.getLogin())) {
			throw new IllegalStateException();	
		}
		user = u;
	}
	
	@Override
	public Promise<ResetPasswordResponse> sendResetPassword(String login) {
		log.info("trying to find user (%s)", login);
		return this.link.sendResetPassword(login);
	}

	@Override
	public Promise<Boolean> isResetPasswordActivated() {
		return this.link.isResetPasswordActivated();
	}
	
	@Deprecated
	@Override
	public Promise<User> checkPassword(String password) {
		return checkPassword(password.toCharArray());
	}

	@Override
	public Promise<User> checkPassword(char[] password) {
		return this.link.checkPassword(password);
	}
	
	@Override
	public Promise<User> updatePassword(String login, char[] oldPassword, char[] newPassword) {
		return this.link.updatePassword(login, oldPassword, newPassword);
	}

	@Override
	public Promise<String> authenticateWithToken(final String token) {
		return this.link.authenticateWithToken(Objects.requireNonNull(token, "Null token"));
	}

	@Override
	public User getUser() {
		return this.user;
	}

	@Override
	public <T extends Service<T>> Promise<T> queryService(Class<T> type) {
		return queryService(type, null);
	}

	public ContextLink getLink() {
		return link;
	}

	public void setLink(ContextLink link) {
		// Each shared service registered before the link existed is broadcast once its impl
		// reports ready.
		this.link = link;
		for (LocalServiceInfo<?> s: localServices.getSharedServices()) {
			s.getImpl().onReady().then(x -> link.broadcast(s));
		}
	}

	@Override
	public ProcessInfo getProcessInfo() {
		return processInfo;
	}

	@Override
	public String getCurrentNetwork() {
		// The host network from ProcessInfo wins over setNetwork, and "default" is the fallback.
		if (processInfo != null) return processInfo.getHostInfo().getNetwork();
		if (overriddenNetwork != null) return overriddenNetwork;
		return "default";
	}

	@Override
	public void dispose() {
		// Teardown order: high-priority disposables, pending requests, gateways, ordinary
		// disposables, APIs, process managers, then the link, multiplexer, local services,
		// location cache and, last, the queue.
		clearAndDispose(disposablesHigh);
		clearAndDispose(requests.values());
		clearAndDispose(gateways.values());
		clearAndDispose(disposables);
		clearAndDispose(apis.values());
		clearAndDispose(processManagers.values());
		Dispose.dispose(link, portMultiplexer, localServices, serviceLocation, queue);
		listeners.clear();
		this.portMultiplexer = null;
	}

	private void clearAndDispose(Collection<?> stuff) {
		// The collection is copied and emptied before disposing, so work triggered during disposal
		// sees it empty, and items are disposed newest first.
		Object[] objects = stuff.toArray();
		stuff.clear();
		for (int i = objects.length - 1; i >= 0; i--) {
			Dispose.dispose(objects[i]);
		}
	}

	public void onServiceInfo(RemoteServiceInfo info) {
		// Must run on the queue thread, like the registration step that also reads requests.
		assert queue.isDispatchThread();
		serviceLocation.add(info);
		// TODO: do something if service no longer present ?
		ServiceStateManager<?> req = this.getPendingRequest(info);
		if (req != null) {
			if (log.isDebugEnabled()) {
				log.debug("Found matching request for service " + info);
			}
			req.onServiceInfo(info);
		}
	}

	public void onServiceInfoSnapshotEnd(String type) {
		assert queue.isDispatchThread();
		serviceLocation.onSnapshotEnd(type);
	}

	public <T extends ProcessGateway> T getGateway(final String gatewayId, final Class<T> gatewayClass) {
		// The gateway class needs a (String, SOAContextImpl) constructor; any reflection failure
		// is rethrown unchecked and nothing is stored for that id.
		return (T) gateways.computeIfAbsent(gatewayId, id -> {
			try {
				return gatewayClass.getConstructor(String.class, SOAContextImpl.class)
								.newInstance(gatewayId, SOAContextImpl.this);
			}
			catch (Exception e) {
				throw ExceptionUtils.asRuntime(e);
			}
		});
	}
	
	public <T extends ProcessConnector> T getConnector(final String gatewayId,
			ProcessInfo remoteProcess, Class<T> connectorClass) {
		return getProcess(remoteProcess.getProcessId()).getConnector(gatewayId, connectorClass);
	}

	public PortMultiplexer getPortMultiplexer() {
		// Throws instead of returning null when no multiplexer was created or supplied, or after
		// dispose.
		if (portMultiplexer == null) {
			throw new RuntimeException("No port multiplexer configured in process " + this.getProcessId());
		}
		return portMultiplexer;
	}

	private API initAPI(AtomicBoolean mustInit, API api) {
		try {
			// Only the call that actually ran the constructor initialises the API, so init runs
			// once per class.
			if (mustInit.get()) {
				((AbstractAPI)api).init(this);
			}
		}
		catch (Exception e) {
			ExceptUtils.throwAsUnchecked(e);
		}
		return api;
	}
	
	/**
	 * Per-thread marker of the API class currently being constructed, used to detect a constructor
	 * that requests another API.
	 */
	private final ThreadLocal<AtomicReference<Object>> checkLoop = ThreadLocal.withInitial(AtomicReference::new);

	@Override
	public <T extends API<T>> T getOrAddAPI(final Class<T> serviceClass, Function<SOAContext, ? extends T> constructor) {
		AtomicBoolean mustInit = new AtomicBoolean();
		AtomicReference<Object> checkLoop = this.checkLoop.get();

		// Example: constructing A calls getOrAddAPI(B) on the same thread. The marker still holds
		// A, so the warning is logged and B is built anyway; compareAndSet(B, null) then leaves
		// A's marker in place until A finishes.
		API api = this.apis.computeIfAbsent(serviceClass, cls -> {
			if (!checkLoop.compareAndSet(null, serviceClass)) {
				log.warn(new Warning("Recursive init: still constructing "+ checkLoop.get()+ " while initializing " + cls.getName()
							+ ". To avoid potential deadlock, move code to init() method."));
			}
			mustInit.set(true);
			return constructor.apply(this);
		});
		checkLoop.compareAndSet(serviceClass, null);
		// init runs outside computeIfAbsent, so init code may request other APIs without
		// triggering the warning.
		return (T) initAPI(mustInit, api);
	}

	@Override
	public <T extends API<T>> T getOrAddAPI(final Class<T> spec, final Class<? extends T> impl) {
		// The implementation class and the spec class are handed to ReflectUtils.construct3.
		return this.getOrAddAPI(spec, cls -> ReflectUtils.construct3(impl, cls));
	}

	@Override
	public <T extends API<T>> T getOrAddAPI(final Class<T> spec) {
		return getOrAddAPI(spec, ctx -> instantiateAPI(spec));
	}
	
	private <T extends API<T>> T instantiateAPI(Class<T> spec) {
		// Abstract specs first go through ServiceLoader: among APILoaders whose getAPIClass is
		// exactly spec, the highest score wins.
		if (spec.isInterface() || Modifier.isAbstract(spec.getModifiers())) {
			Optional<APILoader> apiLoaderOp = StreamSupport
					.stream(ServiceLoader.load(APILoader.class).spliterator(), false)
					.filter(l -> l.getAPIClass() == spec)
					.max(Comparator.comparingInt(APILoader::score));
			
			if (apiLoaderOp.isPresent()) {
				return (T) (apiLoaderOp.get().loadAPI(this));
			}
			
			// Otherwise three derived class names are tried in order; for com.x.Foo the third is
			// com.x.impl.FooImpl.
			String[] names = possibleImplNames(spec);
			for (String cls : names) {
				try {
					Class<?> c = Class.forName(cls);
					return (T) ReflectUtils.construct3(c, this);
				}
				catch (ClassNotFoundException ignored) {
				}
			}
			throw new RuntimeException("Could not guess implementation class for " + spec.getName() + ": tried "
					+ Arrays.toString(names));
		} else {
			// A concrete spec is constructed directly with this context.
			return ReflectUtils.construct3(spec, this);
		}
	}

	private static <T extends API<T>> String[] possibleImplNames(Class<T> spec) {
		String name = spec.getName();
		String simple = spec.getSimpleName();
		return new String[]{"Default".concat(name), name.concat("Impl"),
				name.replace(simple, "impl." + simple + "Impl")};
	}

	public void setAcceptor(boolean acceptor) {
		this.acceptor = acceptor;
	}

	@Override
	public boolean isAcceptor() {
		return acceptor;
	}

	public void setRetrySettings(long retryDelay, int maxAttempts) {
		this.retryDelay = retryDelay;
		this.maxAttempts = maxAttempts;
	}
	
	public void setReconnectRetrySettings(long reconnectRetryDelay, int reconnectMaxAttempts) {
		this.reconnectRetryDelay = reconnectRetryDelay;
		this.reconnectMaxAttempts = reconnectMaxAttempts;
	}
	
	@Deprecated
	public void setServerInfo(ProcessInfo info) {
		setServerInfo(info, true);
	}

	public void setServerInfo(ProcessInfo info, boolean publish) {
		if (info != null) {
			// The port is copied only when none was set, so an explicit setPort wins.
			if (port <= 0) this.port = info.getPort(); // useful when port is not allocated
			this.processInfo = info;
			// A multiplexer is started only when the info carries a positive port and none exists
			// yet.
			if (portMultiplexer == null && info.getPort() > 0) {
				initMultiplexer();
			}
			if (this.link != null && publish) {
				link.publishProcessInfo();
			}
		}
	}

	public void setAllowRegisterClientService(boolean allowRegisterClientService) {
		this.allowRegisterClientService = allowRegisterClientService;
	}

	@Override
	public long getRequestTimeout() {
		return requestTimeout;
	}

	@Override
	public String getRunDir() {
		return runDir;
	}

	@Override
	public void whenAuthenticated(Runnable runnable) {
		this.link.whenAuthenticated(runnable);
	}

	@Override
	public void whenAuthenticationLost(Runnable runnable) {
		this.link.whenAuthenticationLost(runnable);
	}

	@Override
	public void registerKillHook(Function<KillRequest, Promise<KillResponse>> killHook) {
		this.killHook = killHook;
	}

	public Function<KillRequest, Promise<KillResponse>>  getKillHook() {
		return killHook;
	}

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public void exit(int status) {
		log.fatal("Exiting with status %d", status);
		ExitHook hook = exitHook;
		if (hook == null) {
			Dispose.dispose(this);
			System.exit(status);
		}
		else hook.onExit(status);
	}

	public void setRunDir(String newRunDir) {
		log.info("setRunDir: %s", newRunDir);
		this.runDir = newRunDir;
	}

	public void installFailover(FailoverInfo failoverInfo, boolean publish) {
		if (this.failoverInfo != null && failoverInfo == null) {
			// Clearing a previously installed failover: a client link uninstalls it, a server
			// publishes null when publish is set.
			if (!this.link.isServer()) this.link.installFailover(null);
			else if (publish) this.link.publishFailover(null);
		}
		this.failoverInfo = failoverInfo;
		if (failoverInfo == null) return;
		// The link must be set. A client builds Properties holding main under no prefix and backup
		// under "backup.", both for the current network.
		if (!this.link.isServer()) {
			ProcessInfo main = failoverInfo.getMain();
			ProcessInfo backup = failoverInfo.getBackup();
			Properties info = new Properties();
			String network = Objects.requireNonNull(this.getCurrentNetwork(), "current network cannot be null");
			log.info("Install failover using network=" + network);
			FailoverInfoImpl.updateInfo(main, "", info, network);
			FailoverInfoImpl.updateInfo(backup, "backup.", info, network);
			this.link.installFailover(info);
		}
		else if (publish) {
			link.publishFailover(failoverInfo);
		}
	}
	
	public FailoverInfo getFailoverInfo() {
		return failoverInfo;
	}
	
	public void setAuthTimeout(long authTimeout) {
		this.authTimeout = authTimeout;
	}

	public long getAuthTimeout() {
		return authTimeout;
	}

	public ProcessRun getRunInfo() {
		return runInfo;
	}

	public void setRunInfo(ProcessRun runInfo) {
		// May be set only once; a second call throws even with the same value.
		if (this.runInfo != null) {
			throw new IllegalStateException("Run info already set");
		}
		this.runInfo = runInfo;
	}

	public void setSuspended(boolean suspended) {
		boolean mustResolve = false;
		synchronized (this) {
			// Only the flag change happens under the lock; the promise is resolved after releasing
			// it.
			this.suspended = suspended;
			if (onActivate != null && !suspended) {
				mustResolve = true;
			}
		}
		// tryResolve makes repeated reactivation harmless once the promise is settled.
		if (mustResolve) onActivate.tryResolve(this);
	}

	@Override
	public Promise<SOAContext> onActivate() {
		boolean mustResolve = false;
		synchronized (this) {
			// Every caller gets the same lazily created promise; it resolves now if not suspended,
			// otherwise on the next setSuspended(false).
			if (onActivate == null) {
				this.onActivate = new PromiseImpl<>();
			}
			if (!this.suspended) mustResolve = true;
		}
		if (mustResolve) onActivate.tryResolve(this);
		return this.onActivate;
	}

	@Override
	public Promise<ClockInfo> getClockInfo(Service<?> service) {
		TimeProvider provider = SharedTimeProvider.get(getAppContext());
		ClockInfoImpl clock = new ClockInfoImpl();
		clock.setLocalTimestamp(provider.currentTimeNanos());
		// For anything but an IbusClientService the remote and final timestamps equal the local
		// one, so no round trip is made.
		if (!(service instanceof IbusClientService)) {
			clock.setRemoteTimestamp(clock.getLocalTimestamp());
			clock.setFinalTimestamp(clock.getLocalTimestamp());
			return Promise.resolvedPromise(clock);
		}
		ServiceManager<?> sm = service.getServiceManager();
		ServiceInfo info = sm.getServiceInfo();
		if (info == null) throw new IllegalArgumentException("Unknown service: " + service);
		ProcessManager process = getProcess(info.getProcessId());
		// Only the first front end is used; a service with no front ends ends in
		// IllegalStateException.
		for (FrontEndInfo fe : info.getFrontEndInfo()) {
			IbusConnector con = getConnector(fe.getGatewayId(), process.getProcessInfo(), IbusConnector.class);
			return con.getClockInfo(clock, provider);
		}
		throw new IllegalStateException();
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}
	
	@Override
	public String toString() {
		return "SOAContextImpl:"+processId;
	}

	@Override
	public void logContextContent() {
		try {
			// Three dumps follow: local services, known processes and pending remote requests. Any
			// Throwable is caught so logging never breaks the caller.
			StringBuilder sb = new StringBuilder();
			Collection<LocalServiceInfo<?>> allServices = this.localServices.getAllServices();
			for (LocalServiceInfo<?> lsi : allServices) {
				sb.append(String.format("   Service %s\n        ", lsi.key));
				// Continuation lines are indented to nest under the service heading.
				sb.append(lsi.toXML().replace("\n", "\n        "));
			}
			log.info("Dumping SOAContext local services:\n%s", sb.toString());
			
			sb = new StringBuilder();
			for (ProcessManager p : processManagers.values()) {
				sb.append(String.format("     %s\n", p));
			}
			log.info("Dumping SOAContext processes:\n%s", sb.toString());
			
			sb = new StringBuilder();
			for (ServiceStateManager<?> ssm : requests.values()) {
				sb.append(String.format("     %s::%s: status: %s, service: %s, process info:\n        %s\n",
						ssm.getType(), ssm.getName(), ssm.getStatus(), ssm.getServiceInfo(), getProcessInfoAsString(ssm)));
			}
			log.info("Dumping SOAContext remote services:\n%s", sb.toString());
			
		} catch (Throwable e) {
			log.warn("Could not log context details", e);
		}
	}
	
	private String getProcessInfoAsString(ServiceStateManager<?> ssm) {
		ProcessInfo processInfo = ssm.getProcessInfo();
		return processInfo == null ? "Not available" : processInfo.toString().replace("\n", "\n        ");
	}
	
	/**
	 * When set, exit calls onExit instead of disposing the context and calling System.exit.
	 */
	public interface ExitHook {
		void onExit(int status);
	}

}
