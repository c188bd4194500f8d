/*
 * Local server side of a proxy: it accepts clients like a normal Server but delegates login,
 * logout and publishing to the remote server through the ProxyClient. Frames whose destination id
 * has a local session are delivered directly, and all others go upstream. Subscriptions are
 * mirrored upstream by one SubscriptionProxy per topic, found again through the connection's
 * listener registry. Login asks the remote ProxyAgent for an id and server data before the client
 * is registered locally.
 */
package com.dorsavia.ibus.proxy.clt;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proxy.Operations;
import com.dorsavia.ibus.proxy.srv.VirtualClient;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProxyServer extends Server {
	
	private static final Log log = Logging.get(ProxyServer.class);

	private final ProxyClient clt;
	private final Operations ops,asyncOps;
	private final Object subMonitor = new Object();
	
	public ProxyServer(Properties info, ProxyClient clt, Operations ops, Operations asyncOps) throws Exception {
		super(info);
		this.clt = clt;
		this.ops = ops;
		this.asyncOps = asyncOps;
	}
	
	protected void routeFrameToPeer(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws Exception {
		int busId = Header.getDestination(frame, off);
		ClientSession c = clients.getClient(busId, false);
		if (c != null) {
			c.receiveFrame(frame, off, len, true, isCopy);
		} 
		else {//Not a local client, forward to the remote server
			clt.forward(frame, off,len, isCopy);
		}
	}

	public void sendPeer(int peer, byte[] frame, int off, int len, boolean flush) throws Exception {
		ClientSession c = clients.getClient(peer, false);
		if (c != null) {
			try {
				// A failing local client is closed here, so its exception does not travel back
				// into ProxyClient.onData, which calls this for frames arriving from upstream.
				c.receiveFrame(frame, off, len, flush, false);
			} catch(Exception ex) {
				log.error("Disconnecting client %s because of exception %s" ,c, ex);
				c.close();
			}
		} 
		else clt.forward(frame, off,len, false);
	}

	public void sendPeer(int peer, byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
		ClientSession c = clients.getClient(peer, false);
		if (c != null) {
			c.recv(header, buf, off, len, flush);
		} 
		else clt.forward(header, buf, off,len, flush);
	}

	/**
	 * Forwards published frames, with the remote server's topic id, to the remote server rather than to local clients.
	 */
	@Override
	protected void publishFrame(byte[] frame, int off, int len, boolean flush) throws IOException {
		// The frame header begins 4 bytes into the frame, so the topic is read and rewritten at
		// off + 4, and those leading 4 bytes are left out of what is forwarded.
		BAIO.writeInt24(clt.getTopicId(getTopicPublisher(Header.getTopic(frame, off + 4)).getFullTopic(), true), frame, off + 4 + Header.OFFSET_TOPIC);
		clt.forward(frame, off + 4, len - 4, false);
	}
	
	@Override
	public void notifySubscription(boolean subs, SPTopicPublisher pub, ClientSession clt) {
		// The monitor makes finding or creating a topic's SubscriptionProxy atomic, so two first
		// subscribers cannot register two upstream listeners.
		synchronized (subMonitor) {
			// A listener of the connection's own (the RPCInfoCache on __rpc_interface) counts as none.
			Object l = this.clt.getListener(pub.getFullTopic());
			SubscriptionProxy sp = l instanceof SubscriptionProxy ? (SubscriptionProxy) l : null;
			if(subs) {
				if(sp == null) sp = new SubscriptionProxy(pub.getTopicId(), this.clt, this);
				sp.subscribe(clt);
			}
			else {
				if(sp != null) sp.unsubscribe(clt);
				else log.warn("Proxy was not subscribed to topic %d (%s)", pub.getTopicId(), pub.getTopic());
			}
		}
		// The base Server's own subscription bookkeeping still runs after the upstream mirror is
		// updated.
		super.notifySubscription(subs, pub, clt);
	}
	
	@Override
	public void logon(ClientSession client, Map<String, Object> loginData) throws Exception {
		getPublisherFactory().checkCompatibility(client);
		log.info("Sending login request for client "+client+" "+loginData);
		Map<String, Object> map = new HashMap<String, Object>();
		map.putAll(loginData);
		// The remote agent uses this id to find this proxy's session and builds a VirtualClient
		// around it.
		map.put("proxy.client.id", clt.getId());
		if(!(client instanceof VirtualClient)) {
			map.put("client.host", client.getHost());
			map.put("client.ip", client.getIP());
		}
		Map<String, Object> srvData;
		try {
			srvData = ops.logon(map);
		}
		catch(Exception ex) {
			log.error("Login failed for %s: %s", client, ex);
			throw ex;
		}
		// The bus id is taken from the remote server's reply rather than assigned by this server.
		client.setId((Integer) srvData.get("ibus.clt.id"));
		client.setServerData(srvData);
		srvData.putAll(getLoginData(client));
		getPublisherFactory().addLoginData(client, srvData);
		clients.addClient(client);
		client.setLoggedOn();
		client.sendLogonResponse(srvData);
		fireClientConnected(client);
	}

	@Override
	public void loggedOut(ClientSession client) {
		super.loggedOut(client);
		if(clt.isConnected()) {
			try {
				// The asynchronous stub does not wait for a reply, and the remote agent kicks the
				// matching virtual client.
				asyncOps.loggedOut(client.getId());
			} catch (Exception e) {
				//Async, so we can ignore
			}
		}
	}
}
