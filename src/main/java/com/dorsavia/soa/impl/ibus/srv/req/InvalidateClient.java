/*
 * Asks the process that hosts a service to invalidate one client's access. exec sends an
 * InvalidateClient XML message naming the service type, the service name and the client's process
 * ID, and only logs send failures at debug level.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;

import java.io.IOException;

public class InvalidateClient
{
	private static final Log log = Logging.get(InvalidateClient.class);
	private final SOABus soa;
	private final SOASession client;
	private final ServiceInfo service;

	public InvalidateClient(SOABus soa, SOASession client, ServiceInfo service)
	{
		this.soa = soa;
		this.client = client;
		this.service = service;
	}


	public void exec(LocalClient admin)
	{
		ConfigImpl msg = new ConfigImpl();
		msg.set("type", service.getType());
		msg.set("name", String.valueOf(service.getName()));
		msg.set("client", client.getProcessId());
		// The message goes to the service's container, not to the client; the bus looks up that
		// session by the service's process ID.
		SOASession container = soa.getSession(service.getProcessId());
		try
		{
			admin.sendToPeer(container.getBusID(), msg.toXML("InvalidateClient").getBytes("UTF-8"));
		} catch (IOException e)
		{
			if (log.isDebugEnabled()) log.debug(e);
		}
	}
}
