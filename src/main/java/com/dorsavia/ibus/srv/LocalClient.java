/*
 * An in-process bus session that lives inside the server, so no socket is involved. Outgoing
 * traffic is handed straight to the Server through publish, sendPeer and replyErrorToPeer, and
 * other sessions reach this one by calling recv or receiveFrame directly. Logon and logout are
 * reported to the server unless the client is stealth. Subscriptions live in a local map from
 * topic id to listener and are also registered with the server's topic publisher, which lets
 * incoming publish frames be dispatched by id. Requests and responses are matched through the
 * inherited reqs registry.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.event.EventQueue;
import com.dorsavia.ibus.ClientNameSpace;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusException;
import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.TopicListener;
import com.dorsavia.ibus.UserLoggedOutException;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.CltKeyMgmt;
import com.dorsavia.ibus.clt.IBusRequest;
import com.dorsavia.ibus.proto.Delivery;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.MsgCracker;
import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.ibus.rpcv2.RemoteRepos;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.IntHashMap2;
import com.dorsavia.util.LogUtils;
import com.dorsavia.util.request.RequestTimeoutException;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class LocalClient extends AbstractClient implements ClientSession, IBusClient {
	private static final Log log = Logging.get(LocalClient.class);
	
	private final Server srv;
	private DataListener listener;
	private final boolean stealth;
	private final boolean supportSubscription;
	private final IntHashMap2<PublishListener> subscriptions;
	private String serviceId;
	private final ClientMgr clients;
	private String identifier;
	private final long creationTime = System.currentTimeMillis();
	
	/**
	 * Shares the server's RPC info cache, serializer set and client manager rather than building
	 * its own. The subscription flag is fixed to true, so checkPublishModel never throws for
	 * instances built here.
	 */
	LocalClient(Server srv, boolean stealth) {
		super(new Properties(), srv.getContext());
		this.srv = srv;
		this.stealth = stealth;
		supportSubscription = true;
 		subscriptions = new IntHashMap2<PublishListener>();
		rpcInfoCache = srv.getRPCInfoCache();
		serializers = srv.serializers;
		this.clients = srv.clients;
	}
	
	@Override
	protected CltKeyMgmt createKeyMgmt() {
		return CltKeyMgmt.createDisabled();
	}

	/**
	 * A stealth client skips server logon, and doDisconnect skips loggedOut to match, so the
	 * server never tracks it as a logged-on session.
	 */
	@Override
	protected void doConnect() throws Exception {
		if (!stealth)
			srv.logon(this, getLoginData());
	}

	
	@Override
	protected void doDisconnect() {
		if (!stealth)
			srv.loggedOut(this);
	}
	
	/**
	 * Runs the base disposal first, then removes the session from the client manager so peers can
	 * no longer find it through getClient.
	 */
	@Override
	public void dispose() throws Exception {
		super.dispose();
		srv.clients.removeClient(this);
	}
	
	@Override
	public void setMessageQueue(EventQueue queue) {
		log.warn("setMessageQueue() not implemented in LocalClient");
	}

	/**
	 * Every outgoing path except reply, replyError and replyThrowable calls this first and throws
	 * UserLoggedOutException with this session's bus id when disconnected.
	 */
	private void assertConnected0() {
		if (!isConnected())
			throw new UserLoggedOutException(busId);
	}
	
	
	/**
	 * The short publish overloads send the whole array and always flush.
	 */
	@Override
	public void publish(int subjectId, byte[] msg) throws IOException {
		assertConnected0();
		srv.publish(busId, subjectId, msg, 0, msg.length, true);
	}

	@Override
	public void publish(int subjectId, byte[] msg, int off, int len, boolean flush) throws IOException {
		assertConnected0();
		srv.publish(busId, subjectId, msg, off, len, flush);
	}

	@Override
	public void publish(String topic, byte[] msg) throws IOException {
		assertConnected0();
		srv.publish(busId, topic, msg, 0, msg.length, true);
	}

	@Override
	public void publish(String topic, byte[] msg, int off, int len, boolean flush) throws IOException {
		assertConnected0();
		srv.publish(busId, topic, msg, off, len, flush);
	}

	@Override
	public void sendToPeer(int peer, byte[] buf) throws IOException {
		sendToPeer(peer, buf, 0, buf.length, true);
	}

	/**
	 * The peer is looked up without creating it. If it is unknown, nothing is sent and no error is
	 * raised, and the connection check runs only when a peer exists. Delivery is a direct call to
	 * the peer session's recv, with a peer header built from this bus id.
	 */
	@Override
	public void sendToPeer(int peer, byte[] buf, int off, int len, boolean flush) throws IOException {
		ClientSession s = clients.getClient(peer, false);
		if (s != null) {
			assertConnected0();
			s.recv(Header.peer(busId, peer), buf, off, len, flush);
		}
	}

	/**
	 * The destination is read from the prebuilt header at offset 4, and the server routes the
	 * frame there.
	 */
	@Override
	protected void send(byte[] head, byte[] msg, int x, int ln, boolean flush) throws IOException {
		assertConnected0();
		srv.sendPeer(Header.getDestination(head, 4), head, msg, x, ln, flush);
	}

	/**
	 * The topic name is turned into an id by the server before the publish header is built.
	 */
	@Override
	public void publishToPeer(int peer, String topic, byte[] buf, int off, int len, boolean flush) throws IOException {
		assertConnected0();
		srv.sendPeer(peer, Header.publish(busId, srv.getTopicId(topic)), buf, off, len, flush);
	}

	@Override
	public void publishToPeer(int peer, int topic, byte[] buf, int off, int len, boolean flush) throws IOException {
		assertConnected0();
		srv.sendPeer(peer, Header.publish(busId, topic), buf, off, len, flush);
	}
	
	
	/**
	 * Dispatch depends on the delivery byte at frame[off]. Responses come first, then RPC, client
	 * system requests and publishes, and anything else is cracked into the default listener.
	 * IBusException from the listener propagates, while other listener errors are only logged.
	 */
	@Override
	public void receiveFrame(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws Exception {																			
		// A response carries an 11-byte header before its payload, so a 50-byte response frame
		// hands bytes off+11 to off+49 (39 bytes) to the request registry.
		if ((frame[off] & 0x20) != 0) {
			//fast check for response
			if (!reqs.dispatchResponse(frame, off, frame, off + 11, len - 11))
				log.warn("Received response to unknown request");
		} else if (Header.isRPC(frame[off])) {
			handleRPC(frame, off, len, isCopy);
		} else if (Header.isCltSysReq(frame[off])) {
			handleCltSys(frame, off, len, isCopy);
		} else if (Header.isPublish(frame[off])) {
			handlePublish(frame, off, len, isCopy);
		} else {
			if (listener == null)
				throw new IllegalStateException("No default listener.");
			try {
				MsgCracker.crack(frame, listener, off, len, false);
			} catch(IBusException e) {
				throw e;
			} catch(Exception e) {
				log.error(e, "Error in %s for frame [%s]: %s", listener, print(frame, off, len), e);
			}
		}
	}
	
	/**
	 * Caps logged frames at their first 1024 bytes plus "..." so large frames do not flood the
	 * log.
	 */
	private static String print(byte[] data, int offset, int length) {
		if (length < 1024)
			return LogUtils.toString(data, offset, length);
		else
			return LogUtils.toString(data, offset, 1024) + "...";
	}
	
	/**
	 * The payload starts after a 7-byte publish header, so a 100-byte frame delivers 93 bytes to
	 * the listener. Listener exceptions are logged and not rethrown, and topics with no listener
	 * are dropped with only a debug message.
	 */
	final void handlePublish(byte[] frame, int offset, int len, boolean isCopy) {
		int topic = Header.getTopic(frame, offset);
		PublishListener lis = subscriptions.get(topic);
		if (lis != null) {
			try {
				lis.onPublish(topic, frame, offset + 7, len - 7, isCopy);
			} catch(Exception e) {
				log.error("Error in receiver", e);
			}
		} else if (log.isDebugEnabled()) {
			log.debug("No listener for topic " + topic);
		}
	}

	/**
	 * Header and body arrive in separate arrays, and the delivery byte sits at header[4]. Unlike
	 * receiveFrame, the body holds no header, so publish payloads are passed without an offset
	 * shift.
	 */
	@Override
	public void recv(byte[] header, byte[] buf, int off, int len, boolean flush) {
		byte deliv = header[4];
		
		if ((deliv & 0x20) != 0) {
			//fast check for response
			if (!reqs.dispatchResponse(header, 4, buf, off, len))
				log.warn("Received response to req but no requester recognized it.");
			return;
		}
		// These start at -1 and are filled in before any request handler runs, so the catch block
		// can address its error reply.
		int origin = -1;
		int reqId = -1;
		try {
			if (Header.isRequest(deliv)) {
				origin = Header.getOrigin(header, 4);
				reqId = Header.getRequestId(header, 4);
				if (Header.isRPC(deliv)) {
					handleRPC(origin, reqId, buf, off, len, false);
				} else if (Header.isCltSysReq(header[4])) {
					handleCltSys(header, buf, off, len, false);
				} else {
					if (listener == null)
						throw new RuntimeException("Cannot handle request: no listener");
					listener.onRequest(reqId, origin, buf, off, len, false);
				}
			} else if (Header.isPublish(deliv)) {
				int topic = Header.getTopic(header, 4);
				PublishListener lis = subscriptions.get(topic);
				if (lis != null)
					lis.onPublish(topic, buf, off, len, false);
			} else {
				MsgCracker.crack(header, listener, buf, off, len, false);
			}
		} catch(Exception e) {
			log.error("Error in receiver", e);
			// Only requests get an error reply. If sending that reply fails, the failure is
			// ignored.
			if (Header.isRequest(deliv)) {
				try {
					replyError(reqId, origin, e, false);
				} catch(IOException e1) {
					//nop because we anyway can't do anything to recover from this
				}
			}
		}
	}

	
	@Override
	public void setId(int id) {
		this.busId = id;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The request is registered before it is sent so that even an immediate response can be
	 * matched. The finally block removes it from the registry whatever the outcome, including a
	 * timeout or an interrupt.
	 */
	public byte[] relayRequest(int reqId, int busId, byte[] buf, int off, int len, long tmout) throws RequestTimeoutException, InterruptedException, IOException {
		assertConnected0();
		IBusRequest req = new IBusRequest(this, reqId, busId, null, tmout);
		reqs.addRequest(req);
		try {
			req.send(Delivery.PEER_REQUEST, buf, off, len, true);
			req.await(tmout);
			
			return req.getBytes();
		} finally {
			reqs.deleteRequest(req);
		}
	}

	/**
	 * The reply overloads build a reply header carrying the request id, this bus id and the peer.
	 * The chained flag is false everywhere except the seven-argument form.
	 */
	@Override
	public void reply(int req, int peer, byte[] buf) throws IOException {
		srv.sendPeer(peer, Header.reply(req, busId, peer, false), buf, 0, buf.length, true);
	}

	/**
	 * replyError sends the caller's raw bytes, while replyThrowable sends the throwable in
	 * Java-serialized form. Beyond that, they differ only in the first argument passed to
	 * replyErrorToPeer.
	 */
	@Override
	public void replyError(int req, int peer, byte[] buf) throws IOException {
		srv.replyErrorToPeer(99, req, peer, busId, buf, 0, buf.length);
	}
	
	@Override
	public void replyThrowable(int req, int peer, Throwable t) throws IOException {
		byte[] buf = Serialization.toBytes(t, Serialization.JAVA_SERIALIZER);
		srv.replyErrorToPeer(115, req, peer, busId, buf, 0, buf.length);
	}

	@Override
	public void reply(int req, int peer, byte[] buf, int off, int len, boolean flush) throws IOException {
		srv.sendPeer(peer, Header.reply(req, busId, peer, false), buf, off, len, flush);
	}

	@Override
	public void reply(int req, int peer, byte[] buf, int off, int len, boolean flush, boolean chained) throws IOException {
		srv.sendPeer(peer, Header.reply(req, busId, peer, chained), buf, off, len, flush);
	}

	@Override
	public String getIP() {
		return "N/A";
	}

	@Override
	public String getHost() {
		return "<local>";
	}

	@Override
	public void setListener(DataListener listener) {
		this.listener = listener;
	}



	/**
	 * When subscriptions are unsupported, the error message includes the server's current
	 * publish-model setting.
	 */
	private void checkPublishModel() {
		if (!supportSubscription)
			throw new IllegalStateException("Cannot subscribe from local clients when " + 
					SrvPI.PUBLISH_MODEL + "=" + SrvPI.PUBLISH_MODEL.get(srv));
	}
	private void doSubscribe(int topic, String topicName, boolean subs, PublishListener lis) {
		if (subs)
			subscriptions.put(topic, lis);
		else
			subscriptions.remove(topic);
		try {
			srv.getTopicPublisher(topicName).subscribe(this);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * The local listener is stored before the publisher registration. A second subscribe to the
	 * same topic replaces the earlier listener.
	 */
	@Override
	public void subscribe(int topic, PublishListener listener) {
		checkPublishModel();
		subscriptions.put(topic, listener);
		srv.getTopicPublisher(topic).subscribe(this);
	}

	/**
	 * The topic publisher supplies the id used as the map key, so later publish frames for that id
	 * find this listener.
	 */
	@Override
	public void subscribe(String topicName, PublishListener listener) {
		checkPublishModel();
		SPTopicPublisher pub = srv.getTopicPublisher(topicName);
		subscriptions.put(pub.getTopicId(), listener);
		pub.subscribe(this);
	}

	@Override
	public void subscribeSync(String topicName, PublishListener listener) {
		subscribe(topicName, listener);
	}

	/**
	 * After subscribing, it reports the topic's id and name to the TopicListener, and any checked
	 * failure is rethrown as a runtime exception.
	 */
	@Override
	public void subscribe(String topic, PublishListener lis, TopicListener tlis) {
		subscribe(topic, lis);
		try {
			tlis.onTopic(srv.getTopicId(topic), topic);
		} catch(Exception e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	@Override
	public void unsubscribe(int topic) {
		checkPublishModel();
		subscriptions.remove(topic);
		srv.getTopicPublisher(topic).unsubscribe(this);
	}

	/**
	 * Always returns 0.
	 */
	@Override
	public int unsubscribe(String topic) {
		checkPublishModel();
		SPTopicPublisher pub = srv.getTopicPublisher(topic);
		subscriptions.remove(pub.getTopicId());
		pub.unsubscribe(this);
		return 0;
	}

	@Override
	public void unsubscribeAll() {
	}

	@Override
	public boolean isSubscribed(String topic) {
		return getListener(topic) != null;
	}

	@Override
	public boolean isSubscribed(int topic) {
		return getListener(topic) != null;
	}

	@Override
	public PublishListener getListener(int topic) {
		return subscriptions.get(topic);
	}

	/**
	 * Resolves the name with creation disabled, so a lookup does not create an id for an unknown
	 * topic.
	 */
	@Override
	public PublishListener getListener(String topic) {
		return subscriptions.get(srv.getTopicId(topic, false));
	}

	@Override
	public void flush() throws IOException {
	}

	/**
	 * kill and close both end in disconnect, and any failure is logged rather than thrown.
	 */
	@Override
	public void kill() {
		close();
	}

	@Override
	public void close() {
		try {
			disconnect();
		} catch(Exception e) {
			log.error("Error while closing local session", e);
		}
	}

	/**
	 * askServer is ignored and the id always comes from the server.
	 */
	@Override
	public int getTopicId(String topic, boolean askServer) {
		return srv.getTopicId(topic);
	}

	@Override
	public void loadMissingTopicIds(String[] topics) {
	}

	@Override
	public String getTopic(int topicId) {
		return srv.getTopic(topicId);
	}

	@Override
	public Map<String, Object> getServerLoginData() {
		return srvData;
	}

	@Override
	public void sendLogonResponse(Map<String, Object> map) {
	}

	public IBusServer getServer() {
		return srv;
	}


	@Override
	public void setLoggedOn() {}

	/**
	 * Returns the subscription flag, which is always true for this class.
	 */
	@Override
	public boolean isUnicast() {
		return supportSubscription; 
	}

	@Override
	public boolean isProxy() {
		return false;
	}

	@Override
	public long calcRoundtrip() {
		return 0;
	}

	@Override
	public int getProtoVersion() {
		return 0;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public long getBytesSent() {
		return -1;
	}

	@Override
	public EventQueue getQueue() {
		return null;
	}

	@Override
	public ClientNameSpace getNameSpace(String prefix) {
		throw new RuntimeException("TODO");
	}

	@Override
	protected void publishRPC(RPCWrapper<?> wrap) {
		srv.publishRPC(wrap);
	}

	@Override
	protected RemoteRepos getRemoteRepos() {
		return srv.getRemoteRepos();
	}

}
