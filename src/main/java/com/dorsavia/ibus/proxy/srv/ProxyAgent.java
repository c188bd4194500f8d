/*
 * Server-side RPC endpoint that proxies call to log their clients on and off. It registers itself
 * on a local client. logon wraps each proxied client in a VirtualClient bound to the calling
 * proxy's session, logs it on through the normal server path and returns the resulting server
 * data.
 */
package com.dorsavia.ibus.proxy.srv;

import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.proxy.Operations;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.PropertiesUtils;

import java.util.Map;

public class ProxyAgent implements Operations {
	
	private static final Log log = Logging.get(ProxyAgent.class);

	private final Server srv;
	private final LocalClient client;
	
	public ProxyAgent(Server srv) {
		this.srv = srv;
		client = srv.getLocalClient(true, "ibus.srv.proxyAgent");
		client.registerRPC(this, Operations.class);
	}

	@Override
	public Map<String, Object> logon(Map<String, Object> loginData)	throws Exception {
		log.info("Received logon request from proxy client. "+PropertiesUtils.hidePasswords(loginData.toString()));
		// The proxy's own id is required, because the virtual client sends everything through that
		// proxy's session.
		int proxyId = Check.notNull("proxy.id", (Integer) loginData.get("proxy.client.id")).intValue();
		ClientSession proxy = srv.getSession(proxyId, true);
		VirtualClient vc = new VirtualClient(srv, proxy, loginData);
		srv.logon(vc, loginData);
		return vc.getServerLoginData();
	}

	@Override
	public void loggedOut(int busId) {
		try {
			srv.kick(busId);
		} catch (UnknownBusIDException e) {
			//Virtual client is already disconnected, ignore
		}
	}
	
	public int getId() {
		return client.getId();
	}
}
