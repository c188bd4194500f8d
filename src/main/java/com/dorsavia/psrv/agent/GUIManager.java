/*
 * Tracks GUI launcher clients on the bus server, registering itself as the login checker for the
 * ibus_service_gui_launcher service and as a connection listener. Each launcher connection is
 * stored as a GUILauncherSession keyed by the client process id from its login data and removed on
 * disconnect, so callers can reach a launcher by process id.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.ibus.srv.LoginChecker;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.CS;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class GUIManager implements LoginChecker, ClientConnectionListener
{
	private static final Log log = Logging.get(GUIManager.class);
	/**
	 * Hashtable is synchronized and rejects null keys, so a launcher without a client process id
	 * makes clientConnected throw NullPointerException.
	 */
	private final Map<String, GUILauncherSession> sessions = new Hashtable<String, GUILauncherSession>();
	private final LocalClient bus;

	public GUIManager(Server server)
	{
		server.setLoginChecker("ibus_service_gui_launcher", this);
		server.addClientConnectionListener(this);
		this.bus = server.getLocalClient(true);
	}

	@Override
	public Map<String, Object> validateLogin(ClientRef client,
			Map<String, Object> data)
	{
		// Every login gets the same reply carrying the local bus id; the supplied data is not
		// inspected.
		HashMap<String, Object> rep = new HashMap<>();
		rep.put("srvId", bus.getId());
		return rep;
	}

	@Override
	public void clientConnected(ClientSession client)
	{
		// Both listener methods ignore connections for other services.
		if ("ibus_service_gui_launcher".equals(client.getServiceId()))
		{
			String clientProcessId = (String) client
					.getClientData(CS.CLIENT_PROCESS_ID.getName());
			// A second connection with the same process id is refused with an exception, and the
			// first session stays registered.
			if (sessions.containsKey(clientProcessId))
			{
				throw new IllegalStateException(
						"Already have session with ID: " + clientProcessId);
			}
			log.info("Received connection from GUI launcher: "
					+ clientProcessId);
			sessions.put(clientProcessId, new GUILauncherSession(bus, client));
		}
	}

	@Override
	public void clientDisconnected(ClientSession client)
	{
		if ("ibus_service_gui_launcher".equals(client.getServiceId()))
		{
			String clientProcessId = (String) client
					.getClientData(CS.CLIENT_PROCESS_ID.getName());
			// Removing an id that was never stored returns null, so nothing is logged.
			GUILauncherSession ses = sessions.remove(clientProcessId);
			if (ses != null)
			{
				log.info("Lost connection from GUI launcher: "
						+ clientProcessId);
			}
		}
	}

	public GUILauncherSession getSessionProcess(String processId)
	{
		return sessions.get(processId);
	}

	public Promise<ClientRuns> getRuns(String processId)
	{
		GUILauncherSession session = getSessionProcess(processId);
		if (session != null)
		{
			return session.getRuns();
		}
		// With no launcher connected, the caller gets an already resolved, empty ClientRuns
		// instead of an error.
		return Promise.resolvedPromise(new ClientRuns());
	}

}
