/*
 * Passes a middle chunk of an open stream to the slave socket already registered for this peer and
 * request id. It passes true as the last onData argument and leaves the socket registered, unlike
 * the close handler.
 */
package com.dorsavia.ibus.clt.sysreq;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.streams.CltSlaveSocket;

public class ContinueStream implements CltSysHandler
{
	private final AbstractClient bus;
	public ContinueStream(final AbstractClient bus)
	{
		this.bus = bus;
	}
	@Override
	public void handle(final int peer, 
	                   final int reqId,
	                   final byte[] buf,
	                   final int off,
	                   final int len, boolean isCopy) throws Exception
	{
		final CltSlaveSocket s = bus.getSocket(peer, reqId);
		s.onData(buf, off, len, true);
	}
}
