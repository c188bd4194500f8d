/*
 * Starts an incoming stream. It builds a slave socket for the peer and request id, announces it to
 * the client through notifySlaveSocket, and only then feeds the socket the first payload chunk.
 */
package com.dorsavia.ibus.clt.sysreq;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.streams.CltSlaveSocket;

public class OpenStream implements CltSysHandler
{
	private final AbstractClient bus;
	public OpenStream(final AbstractClient bus)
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
		final CltSlaveSocket s = new CltSlaveSocket(bus, peer, reqId);
		bus.notifySlaveSocket(s);
		s.onData(buf, off, len, true);
	}
}
