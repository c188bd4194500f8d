/*
 * Releases a reference the peer gave up. It reads the id as one int at off and passes it, with the
 * peer, to the client's freeRef, so only the first four bytes of the slice are read.
 */
package com.dorsavia.ibus.clt.sysreq;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.io.BAIO;

public class FreeRef implements CltSysHandler
{
	private final AbstractClient bus;
	public FreeRef(final AbstractClient bus)
	{
		this.bus = bus;
	}
	@Override
	public void handle(final int peer,
	                   final int reqId,
	                   final byte[] buf,
	                   final int off,
	                   final int len, 
	                   final boolean isCopy) throws Exception
	{
		final int id = BAIO.readInt(buf, off);
		bus.freeRef(peer, id);
	}
}
