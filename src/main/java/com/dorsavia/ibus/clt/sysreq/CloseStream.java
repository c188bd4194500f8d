/*
 * Ends a stream for one peer and request id. It hands the last payload chunk to the matching slave
 * socket, passing false as the final onData argument where the open and continue handlers pass
 * true, and then removes that socket from the client.
 */
package com.dorsavia.ibus.clt.sysreq;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.streams.CltSlaveSocket;

public class CloseStream implements CltSysHandler
{
    private final AbstractClient bus;
    public CloseStream(final AbstractClient bus)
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
        s.onData(buf, off, len, false);
        bus.removeSocket(s);
    }
}
