/*
 * Runs an RPC call on a local object. The object id is read as an int from the front of the
 * payload, the matching wrapper is looked up, and the rest of the stream is given to its invoke.
 * An unknown id throws.
 */
package com.dorsavia.ibus.clt.sysreq;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.io.IO;

import java.io.ByteArrayInputStream;

public class HandleRPC implements CltSysHandler
{
	private final AbstractClient bus;
	public HandleRPC(final AbstractClient bus)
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
		final ByteArrayInputStream in = new ByteArrayInputStream(buf, off, len);
		final int id = IO.readInt(in);
		final RPCWrapper<?> w = bus.getLocalObject(id);
		if (w == null) {
			throw new Exception("No RPC object with id "+id+". It probably got collected.");
		}
		final byte[] res = w.invoke(in, peer);
		// A reqId of -1 sends no reply; any other id gets the invoke result sent back to the
		// calling peer.
		if (reqId != -1) bus.reply(reqId, peer, res);
	}
}
