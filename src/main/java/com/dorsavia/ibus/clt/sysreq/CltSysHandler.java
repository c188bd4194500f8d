/*
 * Contract for client system request handlers, each given the sender peer, a request id and the
 * payload slice buf[off, off+len).
 */
package com.dorsavia.ibus.clt.sysreq;

public interface CltSysHandler
{
	void handle(int peer, int reqId, byte[] buf, int off, int len, boolean isCopy) throws Exception;
}
