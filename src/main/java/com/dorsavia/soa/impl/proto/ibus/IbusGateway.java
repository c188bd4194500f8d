/*
 * Accepts bus clients for one gateway id and connects them to service front ends. The constructor
 * creates the bus Server, registers this object as its login checker and connection listener, and
 * adds two local bus clients: one answers named XML requests, the other binary requests. A client
 * process needs a token stored through addToken, passes validateLogin with it, and then sends
 * ConnectService requests that attach front ends to its bus id. feByClient, processIdToBusId and
 * sessionTokens hold that per-client state, and invalidateClient and clientDisconnected tear it
 * down.
 */
package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.LoginChecker;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SPService;
import com.dorsavia.soa.ServiceFrontEnd;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.util.BinRequests;
import com.dorsavia.soa.impl.ibus.util.XMLRequests;
import com.dorsavia.soa.impl.proto.ProcessGateway;
import com.dorsavia.soa.impl.proto.ibus.req.OnGetClockInfo;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.IntListMap;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.persist.PersistencePI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class IbusGateway extends ProcessGateway implements LoginChecker, ClientConnectionListener {
	protected final Log log;
	private final LocalClient xml;
	private final LocalClient bin;
	/**
	 * Front ends attached to each bus client id; one id can hold several, each added by
	 * onConnectService.
	 */
	private final IntListMap<IbusFrontEnd<?>> feByClient;
	/**
	 * Session token per client process id, stored by addToken and removed when that client
	 * disconnects.
	 */
	private final Map<String, SessionTokenInfo> sessionTokens = new Hashtable<>();
	private final Server srv;
	/**
	 * Bus id of each connected client process, filled on connection and used to find the client
	 * when it is invalidated.
	 */
	private final Hashtable<String, Integer> processIdToBusId = new Hashtable<>();

	public IbusGateway(String gatewayId, SOAContextImpl ctx) throws Exception {
		super(gatewayId, ctx);
		log = Logging.get(IbusGateway.class, ctx.getProcessId());
		feByClient = new IntListMap<>();
		Properties info = PropertiesUtils.create(
				SrvPI.CLIENT_TCP_ASYNC_FLUSH_HIGH_THROUGHPUT, false,
				SrvPI.KEY_ENABLE, true,
				PersistencePI.KEEP_EXPIRED_DATA, -1);
		srv = (Server) IBusFactory.createServer(ctx.getAppContext(), info);
		srv.setLoginChecker(this);
		srv.addClientConnectionListener(this);
		String logName = "IbusGateway-" + gatewayId;
		xml = initXmlRequests(ctx, logName);
		bin = initBinRequests(ctx, logName);
		// Registered with the port multiplexer under the gateway id only after the login checker,
		// the listener and both local clients are set up.
		ctx.getPortMultiplexer().addService(gatewayId, false, srv);
	}

	private LocalClient initXmlRequests(SOAContextImpl ctx, String logName) {
		LocalClient xml = srv.getLocalClient(true);
		XMLRequests xmlReq = new XMLRequests(xml, ctx.getEventQueue(),
				logName);
		xml.setListener(xmlReq);
		// ConnectService is the only XML request handled here, and clients learn this local
		// client's bus id from validateLogin under XML_BUS_ID.
		xmlReq.add("ConnectService", this::onConnectService);
		return xml;
	}

	private LocalClient initBinRequests(SOAContext ctx, String logName) {
		LocalClient bin = srv.getLocalClient(true);
		BinRequests binReq = new BinRequests(logName);
		bin.setListener(binReq);
		TimeProvider provider = SharedTimeProvider.get(ctx.getAppContext());
		// The code matches the one-byte request that GetClockInfo sends.
		binReq.add(SOAConst.Connector.BIN_REQ_GET_CLOCK_INFO,
				new OnGetClockInfo(provider, bin));
		return bin;
	}

	@Override
	public synchronized void invalidateClient(SPService<?> service,
			String processId) {
		Integer busId = processIdToBusId.get(processId);
		if (busId == null) {
			return;
		}
		// The loop runs over a copy because matching front ends are removed from feByClient inside
		// it. remaining counts the front ends of other services: with three attached and one
		// matching, two remain and the client stays connected, and it is kicked only when none
		// remain.
		List<IbusFrontEnd<?>> list = new ArrayList<>(feByClient.getList(busId));
		int remaining = list.size();
		for (IbusFrontEnd<?> fe : list) {
			if (fe.getService() == service) {
				fe.disconnectClient(busId);
				feByClient.remove(busId, fe);
				remaining--;
			}
		}
		if (remaining == 0) {
			srv.kick(busId);
		}
	}

	@Override
	public synchronized void invalidateClient(String processId) {
		Integer busId = processIdToBusId.get(processId);
		if (busId != null) {
			// This drops every front end of the client and kicks it, whatever was attached; a bus
			// id the server no longer knows is only logged at debug level.
			List<IbusFrontEnd<?>> fes = feByClient.removeList(busId);
			if (fes != null) {
				for (IbusFrontEnd<?> fe : fes) {
					fe.disconnectClient(busId);
				}
			}
			try {
				srv.kick(busId);
			} catch (UnknownBusIDException e) {
				log.debug(e, e);
			}
		}
	}

	protected void onConnectService(int peerId, Config config,
			CompletableFuture<String> future) {
		if (log.isDebugEnabled()) {
			log.debug("Received ConnectService request: %s", config);
		}
		String type = config.getString("type");
		String name = config.getString("name");
		String proto = config.getString("protocol");
		int localServiceId = config.getInt("localServiceId");
		// A missing service or front end throws NullPointerException with these messages before
		// any state changes.
		SPService<?> svc = Objects.requireNonNull(context.getService(type, name),
				"Unknown service");
		ServiceFrontEnd fe = Objects.requireNonNull(svc.getFrontEndByClientFactory(proto),
				"Unknown frontend");
		String clientProcessId = config.getString("clientProcessId");
		// checkToken resolves the user from the token and the client's process id before any
		// session context is created.
		User user = fe.checkToken(config.getLong("token"), clientProcessId);
		// The cast requires the front end for this protocol to be an IbusFrontEnd.
		IbusSessionContext ctx = ((IbusFrontEnd<?>) fe).createSessionContext(peerId,
				localServiceId);
		ctx.setClient(srv.getSession(peerId, true));
		ctx.setService(svc);
		ctx.setUser(user);
		ctx.setProcessId(clientProcessId);
		fe.onClientConnection(ctx);
		// Only the map update is locked, because feByClient is shared with the synchronized
		// invalidate and disconnect methods.
		synchronized (this) {
			feByClient.add(peerId, (IbusFrontEnd<?>) fe);
		}
		// The future completes with an empty string only after the front end has accepted the
		// session.
		future.complete("");
	}

	public Server getServer() {
		return srv;
	}

	@Override
	public void dispose() {
		Dispose.dispose(srv);
	}

	@Override
	public Map<String, Object> validateLogin(ClientRef client,
			Map<String, Object> data) {
		String processId = (String) data.get("processId");
		client.setLogName(context.getProcessId() + "<-" + processId);
		if (log.isDebugEnabled()) {
			log.debug("Somebody connecting to GW %s with %s", this, data);
		}
		// The login must carry the same token that addToken stored for its processId, so addToken
		// has to run for that process first. Any mismatch rejects the connection with an
		// exception.
		if (!Objects.equals(data.get("sessionToken"),
				sessionTokens.get(processId).sessionToken)) {
			throw new RuntimeException("Invalid session token");
		}
		// The reply gives the bus ids of both local clients, so the client knows where to send XML
		// and binary requests.
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put(SOAConst.Connector.XML_BUS_ID, xml.getId());
		res.put(SOAConst.Connector.BIN_BUS_ID, bin.getId());
		return res;
	}

	@Override
	public synchronized void clientConnected(ClientSession client) {
		// Keyed by the processId in the login data that validateLogin checked.
		this.processIdToBusId.put((String) client.getLoginData().get("processId"),
				client.getId());
	}

	@Override
	public synchronized void clientDisconnected(ClientSession client) {
		String processId = (String) client.getLoginData().get("processId");
		// The token is dropped here, so the process needs a new addToken before it can log in
		// again.
		sessionTokens.remove(processId);
		int peer = client.getId();
		List<IbusFrontEnd<?>> frontEnds = feByClient.removeList(peer);
		if (frontEnds != null) {
			for (IbusFrontEnd<?> fe : frontEnds) {
				fe.disconnectClient(peer);
			}
		}
		processIdToBusId.remove(processId);
	}

	public void addToken(long sessionToken, String clientProcessId) {
		sessionTokens.put(clientProcessId, new SessionTokenInfo(sessionToken));
	}

}
