package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.srv.SOASession;

import java.io.IOException;

public class ThreadDump
{
	private static final Log log = Logging.get(ThreadDump.class);

	/**
	 * Unlike the other senders, this uses sendRequest, which can throw InterruptedException. That
	 * exception and IOException are logged at debug level; the interrupt status is kept.
	 */
	public static void exec(LocalClient admin, SOASession client)
	{
		try
		{
			admin.sendRequest(client.getBusID(), "<ThreadDump/>".getBytes("UTF-8"));
		} catch (IOException | InterruptedException e)
		{
			if (log.isDebugEnabled()) log.debug(e);
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
		}
	}
}
