/*
 * Base bus client that keeps login and server data, a registry of pending requests, registered and
 * exported RPC objects, accepted stream sockets and a table of handlers for client system
 * messages; subclasses supply the transport through send, publishRPC and getRemoteRepos. Blocking
 * requests create an IBusRequest, add it to reqs before sending so the reply can be matched, wait
 * on it, and remove it in a finally block. Asynchronous requests stay registered after sending and
 * are removed here only when the send throws. Incoming client system messages are routed by their
 * type byte to the handler table filled in the constructor. Remote object ids carry a bus id above
 * the low 16 bits and a local id in them.
 */
package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.ErrorHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.ibus.RequestCallback;
import com.dorsavia.ibus.RequestListener;
import com.dorsavia.ibus.TopicListener;
import com.dorsavia.ibus.clt.streams.CltSlaveSocket;
import com.dorsavia.ibus.clt.streams.CltSocket;
import com.dorsavia.ibus.clt.sysreq.CloseStream;
import com.dorsavia.ibus.clt.sysreq.CltSysHandler;
import com.dorsavia.ibus.clt.sysreq.CltSysReq;
import com.dorsavia.ibus.clt.sysreq.ContinueStream;
import com.dorsavia.ibus.clt.sysreq.FreeRef;
import com.dorsavia.ibus.clt.sysreq.HandleRPC;
import com.dorsavia.ibus.clt.sysreq.OpenStream;
import com.dorsavia.ibus.proto.Delivery;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.rpcv2.IProxy;
import com.dorsavia.ibus.rpcv2.ObjectPool;
import com.dorsavia.ibus.rpcv2.RPCInfo;
import com.dorsavia.ibus.rpcv2.RPCInfoCache;
import com.dorsavia.ibus.rpcv2.RPCProxy;
import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.ibus.rpcv2.RemoteRepos;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serialization;
import com.dorsavia.io.custom.CustomSerializer;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.Python;
import com.dorsavia.util.StrictHashMap;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.crypt.AsymetricCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractClient extends DefaultConnectable implements IBusClient {

	private static final Log log = Logging.get(AbstractClient.class);

	/**
	 * Obtained once in the constructor from the shared timer registry under the name "IBUS".
	 */
	private final LLTimer timer;
	/**
	 * Starts empty, but setLoginData may replace it with null, which is why both addLoginData
	 * overloads recreate it; getClientData has no such guard.
	 */
	private Map<String, Object> loginData = new HashMap<String, Object>();
	protected Map<String, Object> srvData;
	protected int busId;
	/**
	 * Milliseconds; replaced by ClientInfo.TIMEOUT when properties are given, or later by
	 * setDefaultTimeout, and used by every overload that takes no timeout.
	 */
	protected long defaultTimeout = 30000;
	protected final Properties info;
	protected final AppContext ctx;
	protected final boolean autoFlush = true;
	protected ErrorHandler errorHandler;

	/**
	 * Registered RPC objects.
	 */
	private final Map<String, RPCManager> rpc = new StrictHashMap<String, RPCManager>("object");

	private String name;

	protected boolean enableTimestamps;

	/**
	 * Issues request ids and holds every in-flight request so that replies can find their
	 * IBusRequest.
	 */
	protected final BusReqs reqs = new BusReqs();

	private P2PSocketAcceptor socketListener;
	/**
	 * Keyed by toKey(peer, socket id); every access synchronizes on the map itself.
	 */
	private final Map<Long, CltSlaveSocket> sockets = new HashMap<Long, CltSlaveSocket>();

	/**
	 * Indexed by the unsigned value of the message type byte; slots left null make
	 * getCltSysHandler throw.
	 */
	private final CltSysHandler[] cltSysHandlers = new CltSysHandler[256];

	/**
	 * Current RPC ID for current session.
	 */
	private final AtomicInteger rpcId = new AtomicInteger();

	/**
	 * Local RPCs.
	 */
	protected final IntMap<RPCWrapper<?>> localRPCs = new BufferedIntMap<RPCWrapper<?>>(0, 8);

	/**
	 * Contains all RPC references by OID.
	 */
	private final ObjectPool objPool;

	protected Serializers serializers;

	/**
	 * Not assigned in this class, yet exportRemote, resolveObject and getRPCInfo dereference it,
	 * so a subclass has to set it before those calls.
	 */
	protected RPCInfoCache rpcInfoCache;

	/**
	 * Built by the overridable createKeyMgmt as the last constructor step.
	 */
	public final CltKeyMgmt keyMgmt;

	/**
	 * 128 * 1024 = 131072 bytes unless changed through the setter.
	 */
	private int slaveSocketBufferSize = 128 * 1024;

	public AbstractClient(Properties info, AppContext ctx) {
		super(info);
		timer = SharedTimer.get(ctx, "IBUS", 100);
		this.info = info;
		this.ctx = ctx;
		// With null properties the 30000 ms default stays in place.
		if (info != null)
			defaultTimeout = ClientInfo.TIMEOUT.getDuration(info);

		// Each handler gets this client so it can reach sockets, the object pool and the reply
		// methods.
		this.cltSysHandlers[CltSysReq.OPEN_STREAM] = new OpenStream(this);
		this.cltSysHandlers[CltSysReq.CONT_STREAM] = new ContinueStream(this);
		this.cltSysHandlers[CltSysReq.CLOSE_STREAM] = new CloseStream(this);
		this.cltSysHandlers[CltSysReq.INVOKE_RPC] = new HandleRPC(this);
		this.cltSysHandlers[CltSysReq.FREE_REF] = new FreeRef(this);
		// Publication addressed directly to this peer
		this.cltSysHandlers[CltSysReq.PUBLISH_TO_PEER] = new CltSysHandler() {

			@Override
			public void handle(int peerId, int reqId, byte[] buf, int off, int len, boolean isCopy) throws Exception {
				// The request id slot carries the numeric topic here; with no listener the message
				// is dropped and only logged at debug level.
				PublishListener lis = getListener(reqId);
				if (lis != null)
					lis.onPublish(reqId, buf, off, len, isCopy);
				else if (log.isDebugEnabled())
					log.debug("No listener for subject " + reqId);
			}
		};

		objPool = new ObjectPool(this);
		// Called during construction, before subclass field initializers run, so an override
		// should use only info and state set above.
		keyMgmt = this.createKeyMgmt();
	}

	@Override
	public AppContext getContext() {
		return ctx;
	}

	protected CltKeyMgmt createKeyMgmt() {
		// The default builds key management from the same properties passed to the constructor.
		return CltKeyMgmt.create(info);
	}

	@Override
	public Properties getProperties() {
		return info;
	}

	@Override
	public void setLoginData(Map<String, Object> loginData) {
		this.loginData = loginData;
	}

	@Override
	public Map<String, Object> getLoginData() {
		return loginData;
	}

	public Object getClientData(String key) {
		return loginData.get(key);
	}

	@Override
	public void addLoginData(Map<?, ?> map) {
		if (loginData == null)
			loginData = new HashMap<String, Object>();
		// Only String keys whose value passes isTypeSupported are copied; others are skipped
		// without error, e.g. {"a"->1L, 2->"x", "b"->new Object()} adds only "a".
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getKey() instanceof String && isTypeSupported(e.getValue())) {
				loginData.put((String) e.getKey(), e.getValue());
			}
		}
	}

	public LLTimer getTimer() {
		return timer;
	}

	private static boolean isTypeSupported(Object val) {
		// Null counts as supported; Float, Short and Byte do not, so they are filtered out by the
		// map overload.
		return val == null || val instanceof String || val instanceof Character || val instanceof Integer
				|| val instanceof Double || val instanceof Long || val instanceof Boolean || val instanceof Date;
	}

	@Override
	public void addLoginData(String key, Object value) {
		if (loginData == null)
			loginData = new HashMap<String, Object>();
		// Unlike the map overload, no key or value type check is made here.
		loginData.put(key, value);
	}

	public void setServerData(Map<String, Object> srvData) {
		this.srvData = srvData;
	}

	@Override
	public Map<String, Object> getServerData() {
		return srvData;
	}

	public Object getServerLoginData(String key) {
		// Requires setServerData to have run with a non-null map, or this dereference fails.
		return srvData.get(key);
	}

	@Override
	public int getId() {
		return busId;
	}

	@Override
	public byte[] sendRequest(int peerId, byte[] req) throws InterruptedException, RemoteException, IOException {
		// Peer requests use the PEER_REQUEST delivery and the whole array with the default
		// timeout.
		return sendRequest(Delivery.PEER_REQUEST, peerId, req, 0, req.length, this.defaultTimeout);
	}

	@Override
	public byte[] sendRequest(int peerId, byte[] request, int off, int len) throws InterruptedException,
			RemoteException, IOException {
		return sendRequest(peerId, request, off, len, defaultTimeout);
	}

	@Override
	public byte[] sendRequest(int busId, byte[] buf, int off, int len, long tmout) throws InterruptedException,
			RemoteException, IOException {
		return sendRequest(Delivery.PEER_REQUEST, busId, buf, off, len, tmout);
	}

	public byte[] sendSystemRequest(byte[] req) throws InterruptedException, IOException {
		// System requests always go to destination 0.
		return sendRequest(Delivery.SYSREQ, 0, req, 0, req.length, this.defaultTimeout);
	}

	public byte[] sendSystemRequest(byte[] req, int off, int len) throws InterruptedException, IOException {
		return sendRequest(Delivery.SYSREQ, 0, req, off, len, this.defaultTimeout);
	}

	public byte[] sendCltSysReq(byte sysReq, int dest, byte[] buf) throws InterruptedException, IOException {
		return sendCltSysReq(sysReq, dest, buf, 0, buf.length, defaultTimeout);
	}

	public void sendCltSys(byte sysReq, int dest, byte[] buf) throws InterruptedException, IOException {
		// One-way: no request is registered and no reply is awaited; the header names this
		// client's busId as origin.
		send(Header.clientsyscall(sysReq, busId, dest), buf, 0, buf.length, true);
	}

	public byte[] sendCltSysReq(byte sysReq, int dest, byte[] buf, int off, int len, long tmout)
			throws InterruptedException, IOException {
		// No listener is given, so the reply is read back through await and getBytes.
		IBusRequest req = new IBusRequest(this, reqs.makeRequestId(), dest, null, tmout);
		req.setSysReq(sysReq);
		// Registration happens before sending so a reply that arrives at once still finds its
		// request.
		reqs.addRequest(req);
		try {
			req.send(Delivery.CLT_SYSREQ, buf, off, len, true);
			req.await(tmout);
			return req.getBytes();
		} finally {
			// Runs on timeout, interruption and I/O failure alike, so no blocking request stays in
			// reqs.
			reqs.deleteRequest(req);
		}
	}

	protected byte[] sendRequest(byte del, int dest, byte[] buf, int off, int len, long tmout)
			throws InterruptedException, IOException {
		IBusRequest req = new IBusRequest(this, reqs.makeRequestId(), dest, null, tmout);
		reqs.addRequest(req);
		try {
			req.send(del, buf, off, len, true);
			req.await(tmout);
			return req.getBytes();
		} finally {
			reqs.deleteRequest(req);
		}
	}

	@Override
	public void sendAsyncRequest(AsyncRequest req) {
		byte deliveryType;
		int peerId;
		// System requests ignore the request's peer id and use destination 0 with SYSREQ delivery.
		if (req.isSystemRequest()) {
			deliveryType = Delivery.SYSREQ;
			peerId = 0;
		} else {
			deliveryType = Delivery.PEER_REQUEST;
			peerId = req.getPeerId();
		}
		int reqId = req.getRequestId();
		// A non-positive id is replaced by a fresh one, written back only for AbstractAsyncRequest
		// instances; other implementations keep reporting their old id.
		if (reqId <= 0) {
			reqId = generateRequestId();
			if (req instanceof AbstractAsyncRequest) {
				((AbstractAsyncRequest) req).setRequestId(reqId);
			}
		}
		sendAsyncRequest(reqId, deliveryType, peerId, req.getData(), req.getOffset(), req.getLength(),
				req.getTimeout(defaultTimeout), req);
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	protected void sendAsyncRequest(byte del, int dest, byte[] buf, int off, int len, long tmout, RequestCallback cb) {
		// Wraps the old callback type in CBAdapter so it travels the RequestListener path.
		sendAsyncRequest(generateRequestId(), del, dest, buf, off, len, tmout, new CBAdapter(cb));
	}

	protected int sendAsyncRequest(int reqId, byte del, int dest, byte[] buf, int off, int len, long timeout,
			RequestListener cb) {
		IBusRequest req = new IBusRequest(this, reqId, dest, cb, timeout);
		reqs.addRequest(req);
		try {
			req.send(del, buf, off, len, true);
			return reqId;
		} catch (Exception ex) {
			// Unregisters before rethrowing so a failed send leaves no pending entry.
			reqs.deleteRequest(req);
			// Checked failures reach callers as unchecked exceptions, matching the void public
			// overloads.
			throw ExceptionUtils.asRuntime(ex);
		}
	}

	@Override
	public int generateRequestId() {
		return reqs.makeRequestId();
	}

	@Override
	@Deprecated
	public void sendAsyncRequest(int peerId, byte[] request, RequestCallback cb) {
		sendAsyncRequest(peerId, request, 0, request.length, defaultTimeout, cb);
	}

	@Override
	public void sendAsyncRequest(int peerId, byte[] request, int off, int len, RequestListener cb) {
		sendAsyncRequest(peerId, request, off, len, defaultTimeout, cb);
	}

	@Override
	public void sendAsyncRequest(int peer, byte[] req, int off, int len, long tmout, RequestListener cb) {
		sendAsyncRequest(generateRequestId(), Delivery.PEER_REQUEST, peer, req, off, len, tmout, cb);
	}

	@Override
	public void sendAsyncRequest(int peerId, byte[] request, RequestListener cb) {
		sendAsyncRequest(peerId, request, 0, request.length, defaultTimeout, cb);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void sendAsyncRequest(int peerId, byte[] request, int off, int len, RequestCallback cb) {
		sendAsyncRequest(peerId, request, off, len, defaultTimeout, cb);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void sendAsyncRequest(int peer, byte[] req, int off, int len, long tmout, RequestCallback cb) {
		sendAsyncRequest(Delivery.PEER_REQUEST, peer, req, off, len, tmout, cb);
	}

	@Override
	public P2PSocket createSocket(int peerId, final RequestListener listener) {
		// The request is registered and kept for the socket's lifetime; the socket carries it and
		// the listener for later exchanges.
		IBusRequest req = new IBusRequest(this, reqs.makeRequestId(), peerId, listener, defaultTimeout);
		reqs.addRequest(req);
		return new CltSocket(this, req, listener);
	}

	protected abstract void send(byte[] header, byte[] buf, int off, int len, boolean copy) throws IOException;

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public void registerRPC(Object obj) {
		// The interface is guessed from the object, and its name becomes the object name used by
		// handleRPC lookups.
		Class<Object> ifc = RPCManager.guessInterface(obj);
		registerRPC(obj, ifc, ifc.getName());
	}

	@Override
	public <I, C extends I> void registerRPC(C obj, Class<I> ifc) {
		registerRPC(obj, ifc, ifc.getName());
	}

	@Override
	public <I, C extends I> void registerRPC(C obj, Class<I> ifc, String objectName) {
		// The manager is stored under objectName; incoming RPCs name it as the first string of
		// their payload.
		RPCManager rpcObj = new RPCManager(obj, ifc, this);
		this.rpc.put(objectName, rpcObj);
	}

	@Override
	public <Ifc, C extends Ifc> void exportRemote(C obj, Class<Ifc> ifc, String name) {
		// A null name falls back to the interface's full name.
		if (name == null)
			name = ifc.getName();
		// Checked at run time because generics alone do not stop an unrelated object reaching
		// here.
		if (!ifc.isAssignableFrom(obj.getClass()))
			throw new IllegalArgumentException("Object does not implement " + ifc.getName() + ": " + obj);
		RPCInfo<Ifc> info = this.rpcInfoCache.getRPCInfo(ifc);

		// Each export takes a new id from the rpcId counter, which is also the localRPCs key.
		RPCWrapper<Ifc> wrap = new RPCWrapper<Ifc>(info, name, obj, getNewObjectId(), this);
		localRPCs.put(wrap.getId(), wrap);
		publishRPC(wrap);
	}

	public int getNewObjectId() {
		// Ids start at 1 and increase by one per call within this client.
		return rpcId.incrementAndGet();
	}

	public RPCWrapper<?> getLocalObject(int id) {
		RPCWrapper<?> w = this.localRPCs.get(id);
		if (w == null) {
			// Falls back to the object pool with the low 16 bits only, e.g. id 0x0003000A looks up
			// 0x000A.
			w = objPool.getByOID(id & 0xFFFF);
		}
		if (w == null)
			return null;
		Object o = w.getLocal();
		// A wrapper whose local object is gone is dropped from localRPCs and reported as not
		// found.
		if (o == null) {
			log.info("RPC local object id=%s probably has been collected, remove from cache.", id);
			localRPCs.remove(id);
			return null;
		}
		return w;

	}

	public RPCWrapper<?> resolveObject(Class<?> cls, int oid) {
		// The pool is checked with the full oid first, so proxies built earlier are reused.
		RPCWrapper<?> w = objPool.getByOID(oid);
		if (w == null) {
			// Example: oid 0x00050007 gives bus 5 and local id 7.
			int busId = oid >> 16;
			int id = oid & 0xFFFF;
			// An oid naming this client's own bus must resolve to an exported object, else the
			// call fails.
			if (busId == this.busId) {
				w = localRPCs.get(id);
				if (w == null)
					throw new RuntimeException("Object not found in locals: " + oid);
			} else {
				w = new RPCWrapper<Object>(cls.getName(), null, id, busId);
				w.setInfo(this.rpcInfoCache.getRPCInfo(cls));
				// The proxy implements both the requested interface and IProxy and forwards calls
				// through RPCProxy.
				w.setObject(Proxy.newProxyInstance(cls.getClassLoader(), new Class[] { cls, IProxy.class },
						new RPCProxy(this, w)), false);

				if (log.isDebugEnabled())
					log.debug("Added proxy for remote object %s : oid=%d", w, w.getId());
				// Cached under the full oid, which is the key checked at the top on the next call.
				objPool.addProxy(oid, w);
			}
		}
		return w;
	}

	protected void cleanRPCZombies() {
		for (int id : localRPCs.getKeyArray()) {
			RPCWrapper<?> w = localRPCs.get(id);
			// Removes each exported wrapper that reports itself as a zombie.
			if (w.isZombie()) {
				if (log.isDebugEnabled())
					log.debug("Deleting zombie object " + w);
				localRPCs.remove(id);
			}
		}
	}

	protected abstract void publishRPC(RPCWrapper<?> wrap);

	@Override
	public void publishToPeer(int peer, String topic, byte[] data) throws IOException {
		publishToPeer(peer, topic, data, 0, data.length, true);
	}

	@Override
	public void publishToPeer(int peer, int topic, byte[] data) throws IOException {
		publishToPeer(peer, topic, data, 0, data.length, true);
	}

	@Override
	public <T> T createProxy(final int busId, Class<T> cls) {
		// Uses the class name as object name and blocks for each call's result.
		return createProxy(busId, cls.getName(), cls, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T createProxy(final int busId, final String objectName, Class<T> cls, final boolean async) {
		InvocationHandler h = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				// Each call writes object name, method name and serialized arguments, the layout
				// handleRPC and RPCManager read on the other side.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				IO.writeString(out, objectName);
				IO.writeString(out, m.getName());
				Serialization.serialize(args, out);
				try {
					byte[] resp = executeRPC(busId, out.toByteArray(), async);
					// Asynchronous calls return null without a reply, so non-void methods get
					// null, which fails for primitive return types.
					if (async)
						return null;
					else
						return Serialization.deserialize(new ByteArrayInputStream(resp));
				} catch (RemoteException ex) {
					// Throws the remote cause when there is one, else the RemoteException itself.
					throw Python.or(ex.getCause(), ex);
				}
			}
		};
		return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class[] { cls }, h);
	}

	protected byte[] executeRPC(int busId, byte[] buf, boolean async) throws InterruptedException, IOException {
		if (async) {
			// One-way RPCs go out with header type 11 and no request registration.
			this.send(Header.header(11, this.busId, busId), buf, 0, buf.length, true);
			return null;
		} else
			return this.sendRequest((byte) 27, busId, buf, 0, buf.length, this.defaultTimeout);
	}

	protected void handleCltSys(byte[] head, byte[] buf, int off, int len, boolean isCopy) throws Exception {
		// With a separate header, the origin is read at offset 4 of head.
		int peer = Header.getOrigin(head, 4);
		if (Header.isRequest(head[4])) {
			// Requests carry a 4-byte id at 11 and the type byte at 15; non-requests have their
			// type at 11 and pass -1 as id.
			int reqId = BAIO.readInt(head, 11);
			getCltSysHandler(head[15]).handle(peer, reqId, buf, off, len, isCopy);
		} else {
			getCltSysHandler(head[11]).handle(peer, -1, buf, off, len, isCopy);
		}
	}

	protected void handleCltSys(byte[] buf, int off, int len, boolean isCopy) throws Exception {
		int peer = Header.getOrigin(buf, off);
		// Header inline: a request has its id at off+7 and type at off+11, e.g. off 0 and len 40
		// give a 28-byte payload starting at 12.
		if (Header.isRequest(buf[off])) {
			int reqId = BAIO.readInt(buf, off + 7);
			getCltSysHandler(buf[off + 7 + 4]).handle(peer, reqId, buf, off + CLTSYSREQ_HEAD_LEN, len
					- CLTSYSREQ_HEAD_LEN, isCopy);
		} else {
			getCltSysHandler(buf[off + 7]).handle(peer, -1, buf, off + CLTSYS_HEAD_LEN, len - CLTSYS_HEAD_LEN, isCopy);
		}
	}

	private CltSysHandler getCltSysHandler(byte b) {
		// Masks to unsigned, so (byte) -1 indexes slot 255, not a negative index.
		CltSysHandler handler = cltSysHandlers[0xff & b];
		if (handler == null)
			throw new RuntimeException("No client system request handler for " + (b & 0xff));
		return handler;
	}

	protected void handleRPC(byte[] buf, final int off, int len, boolean cp) throws IOException {
		int peer = Header.getOrigin(buf, off);
		int[] pos = new int[] { off + 7 }; // TODO get rid of this allocation
		// Only requests carry an id; the remaining length is recomputed from pos[0] after the
		// read.
		int reqId = Header.isRequest(buf[off]) ? BAIO.readInt(buf, pos) : -1;

		handleRPC(peer, reqId, buf, pos[0], len - (pos[0] - off), cp);
	}

	protected void handleRPC(int peer, int req, byte[] buf, int off, int len, boolean cp) throws IOException {
		int[] pos = new int[] { off };
		// The object name read first selects the RPCManager, which receives the rest starting at
		// the updated position.
		String name = BAIO.readString(buf, pos);
		rpc.get(name).onRequest(req, peer, buf, pos[0], len - (pos[0] - off), cp);
	}

	@Override
	public void replyError(int req, int peer, Throwable t, boolean serialize) throws IOException {
		if (serialize)
			this.replyThrowable(req, peer, t);
		else {
			// Without serialization the reply is the exception message, or its class name when the
			// message is null, in the platform charset.
			replyError(req, peer, Python.or(t.getMessage(), t.getClass().getName()).getBytes());
		}
	}

	@Override
	public void replyStack(int reqId, int peerId, Throwable t) throws IOException {
		ByteArrayOutputStream3 out = new ByteArrayOutputStream3(4096);
		// The marker text and a zero byte precede the serialized stack so the receiver can tell
		// this payload apart.
		out.write("STACK_FOLLOWING".getBytes());
		out.write(0);
		Serialization.STACK_SERIALIZER.serialize(t, out);
		// Sent as an error reply with code 99 from this client to the requesting peer.
		send(Header.replyError(99, reqId, busId, peerId), out.getBuffer(), 0, out.size(), true);
	}

	@Override
	public IBusClient setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setEnableTimestamps(boolean enable) {
		enableTimestamps = enable;
	}

	@Override
	public long getLastMsgTimeMillis() {
		// This class records no message times; both getters return 0.
		return 0;
	}

	@Override
	public long getLastMsgTimeNanos() {
		return 0;
	}

	@Override
	public void subscribe(String[] topics, PublishListener[] listeners, boolean notifyTopics) {
		// Arrays are paired by index; with notifyTopics each listener must also be a TopicListener
		// or the cast fails.
		if (topics.length != listeners.length)
			throw new IllegalArgumentException("Array length mismatch");
		for (int i = 0; i < listeners.length; i++) {
			if (notifyTopics)
				subscribe(topics[i], listeners[i], (TopicListener) listeners[i]);
			else
				subscribe(topics[i], listeners[i]);
		}
	}

	BusReqs getRequests() {
		return reqs;
	}

	public void notifySlaveSocket(CltSlaveSocket s) throws Exception {
		// The acceptor sees the socket before it is added to the map.
		if (socketListener != null) {
			socketListener.newSocket(s);
			addSocket(s);
		} else
			throw new IllegalStateException("No socket acceptor, cannot open stream.");
	}

	private void addSocket(CltSlaveSocket s) {
		Long key = toKey(s.getPeerId(), s.getId());
		synchronized (sockets) {
			sockets.put(key, s);
		}
	}

	@Override
	public void setSocketAcceptor(P2PSocketAcceptor acceptor) {
		this.socketListener = acceptor;
	}

	public CltSlaveSocket getSocket(int peer, int reqId) {
		Long key = toKey(peer, reqId);
		CltSlaveSocket s;
		synchronized (sockets) {
			s = sockets.get(key);
			// Lookup failure is an exception, never a null result.
			if (s == null)
				throw new RuntimeException("End point not found");
		}
		return s;
	}

	private Long toKey(int peer, int reqId) {
		// Peer fills the upper 32 bits, e.g. peer 3 and id 5 give 0x0000000300000005; a negative
		// id is sign-extended and overwrites the peer bits.
		return ((long) peer << 32) | reqId;
	}

	public void removeSocket(CltSlaveSocket s) {
		Long key = toKey(s.getPeerId(), s.getId());
		synchronized (sockets) {
			sockets.remove(key);
		}
	}

	/**
	 * Get the id of a local java object from the global object pool.
	 * 
	 * @param obj
	 * @return Internal object id.
	 */
	public int getObjectId(Object obj) {
		return this.objPool.getObjectId(obj);
	}

	public void addToPool(Object object, int busId, Class<?> cls) {
		objPool.addLocal(object, busId, cls);
	}

	public void freeRef(int peer, int id) {
		this.objPool.freeRef(peer, id);
	}

	/**
	 * 7 bytes up to the id, 4 for the id, 1 for the type byte gives 12; without the id it is 7 + 1
	 * = 8.
	 */
	private static final int CLTSYSREQ_HEAD_LEN = 12;
	private static final int CLTSYS_HEAD_LEN = 8;

	protected String logName;

	public RPCInfo<?> getRPCInfo(Class<?> cls) {
		return this.rpcInfoCache.getRPCInfo(cls);
	}

	protected abstract RemoteRepos getRemoteRepos();

	@Override
	public <Ifc> Collection<Ifc> findAll(Class<Ifc> ifc) {
		return this.getRemoteRepos().getAll(ifc, this);
	}

	@Override
	public <Ifc> Ifc findRemote(Class<Ifc> ifc) {
		return findRemote(ifc, ifc.getName());
	}

	@Override
	public <Ifc> Iterable<Ifc> findRemotes(Class<Ifc> ifc) {
		return findRemotes(ifc, ifc.getName());
	}

	@Override
	public <Ifc> Ifc findRemote(Class<Ifc> ifc, String name) {
		return getRemoteRepos().get(ifc, name, this);
	}

	@Override
	public <Ifc> Iterable<Ifc> findRemotes(Class<Ifc> ifc, String name) {
		return getRemoteRepos().getAll(ifc, name, this);
	}

	@Override
	public void setDefaultTimeout(long millis) {
		this.defaultTimeout = millis;
	}

	public void setRPCCallerId(int peer) {
		RPCUtil.setRPCCallerId(peer);
	}

	@Override
	public int getRPCCallerId() {
		return RPCUtil.getRPCCallerId();
	}

	public PublicKey getPublicKey() {
		return keyMgmt.getPublicKey();
	}

	public AsymetricCodec getCodec() {
		return keyMgmt.getCodec();
	}

	public String decrypt(byte[] data) throws Exception {
		return keyMgmt.decryptString(data);
	}

	@Override
	public <T> void addSerializer(int classId, Class<T> classObj, CustomSerializer<T> ser) {
		// With no serializer registry set, registration is ignored.
		if (serializers != null)
			serializers.register(classId, classObj, ser);
	}

	@Override
	public boolean isSvcAvailable(String svc) {
		// False before server data arrives; true when the server lists no services.
		if (srvData == null)
			return false;
		String svcs = (String) srvData.get("services");
		if (svcs == null)
			return true;
		// Names are split on commas without trimming, so " b" in "a, b" does not match "b".
		String[] services = svcs.split(",");
		// TODO: precompile
		Arrays.sort(services);
		return Arrays.binarySearch(services, svc) >= 0;
	}

	@Override
	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	public void sync(long timeout) throws InterruptedException {
		// Delegates to the request registry with the caller's timeout.
		reqs.sync(timeout);
	}

	@Override
	public boolean enableEncryption(boolean enable) {
		return this.keyMgmt.enableEncryption(enable);
	}

	@Override
	public String toString() {
		if (logName != null)
			return getClass().getSimpleName() + "-" + logName;
		else
			return super.toString();
	}

	@Override
	public int getSlaveSocketBufferSize() {
		return this.slaveSocketBufferSize;
	}

	@Override
	public void setSlaveSocketBufferSize(int slaveSocketBufferSize) {
		this.slaveSocketBufferSize = slaveSocketBufferSize;
	}
}
