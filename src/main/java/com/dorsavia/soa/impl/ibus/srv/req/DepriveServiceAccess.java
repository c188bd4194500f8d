/*
 * Tells a client session's peer that it loses access to one service, then removes that service
 * from the session's accessed list. exec sends a DepriveAccess XML message holding the service
 * type and name.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.ibus.srv.SOASession;

import java.io.IOException;

public class DepriveServiceAccess
{
	private static final Log log = Logging.get(DepriveServiceAccess.class);
	private final SOASession client;
	private final ServiceInfo service;

	public DepriveServiceAccess(SOASession client, ServiceInfo service)
	{
		this.client = client;
		this.service = service;
	}


	public void exec(LocalClient admin)
	{
		ConfigImpl msg = new ConfigImpl();
		msg.set("type", service.getType());
		msg.set("name", String.valueOf(service.getName()));
		try
		{
			admin.sendToPeer(client.getBusID(), msg.toXML("DepriveAccess").getBytes("UTF-8"));
			// The local removal runs only after a successful send; on IOException it is skipped,
			// so the session still lists the service.
			client.removeAccessedService(service);
		} catch (IOException e)
		{
			if (log.isDebugEnabled()) log.debug(e);
		}
	}
}
