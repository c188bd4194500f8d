/*
 * Connects to a remote bus server as a proxy, then serves local clients through a ProxyServer that
 * relays their traffic over that single upstream connection. doConnect connects the ProxyClient
 * and reads the server's proxy agent id. It then builds synchronous and asynchronous Operations
 * stubs aimed at that agent. Only after that does it create the ProxyServer and link it back into
 * the client so incoming frames and kicks can be routed. Losing the upstream connection shuts the
 * whole proxy down, and cleanup disposes the server before disconnecting the client.
 */
package com.dorsavia.ibus.proxy.clt;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.proxy.Operations;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.net.DefaultConnectable;

import java.util.Properties;

public class IBusProxy extends DefaultConnectable implements ConnectionListener {

	private static final Log log = Logging.get(IBusProxy.class);

	private final ProxyClient clt;
	private ProxyServer srv;
	private int peer;
	private Operations ops,asyncOps;
	private final Properties info;
	
	public IBusProxy(Properties info) {
		this.info = info;
		clt = new ProxyClient(info);
		if (log.isDebugEnabled()) log.debug("I-Bus proxy initialized with properties " + info);
		clt.addConnectionListener(this);
		clt.addLoginData(LoginData.IS_PROXY.name, true);
	}

	@Override
	protected void doConnect() throws Exception {
		clt.connect();
		Integer id = (Integer) clt.getServerData().get("proxy.agent.id");
		// A server that answers without a proxy agent id cannot host proxies, so connecting fails
		// with a protocol error.
		if(id == null) throw new ConnectionException("Remote server does not support proxying",ConnectionException.PROTOCOL_ERROR);
		log.info("Proxy is connected to server");
		peer = id.intValue();
		ops = clt.createProxy(peer, Operations.class);
		asyncOps = clt.createProxy(peer, Operations.class.getName(), Operations.class, true);
		srv = new ProxyServer(info, clt, ops, asyncOps);
		clt.setServer(srv);
		srv.init();
	}

	@Override
	protected void doCleanUp() throws Exception {
		if(srv != null) {
			srv.dispose();
			srv = null;
		}
		clt.disconnect();
	}

	@Override
	protected void doDisconnect() throws Exception {
		doCleanUp();
	}

	@Override
	public void handleConnectionEvent(ConnectionEvent e) {
		if(e.isDisconnection()) {
			log.info("Proxy lost connection with server. Disconnecting.");
			shutdown(e.getException());
		}
	}
	
	public IBusClient getLocalClient() {
		return srv.getLocalClient(false);
	}
	
	public int getLocalPort() {
		return srv == null ? -1 : srv.getLocalPort();
	}
}
