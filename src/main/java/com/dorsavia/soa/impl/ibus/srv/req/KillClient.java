/*
 * Sends a fixed KillClient XML message to a client session's bus peer and does not wait for a
 * reply; an IOException is only logged at debug level.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.srv.SOASession;

import java.io.IOException;

public class KillClient
{
	private static final Log log = Logging.get(KillClient.class);

	public static void exec(LocalClient admin, SOASession client)
	{
		try
		{
			admin.sendToPeer(client.getBusID(), "<KillClient/>".getBytes("UTF-8"));
		} catch (IOException e)
		{
			if (log.isDebugEnabled()) log.debug(e);
		}
	}
}
