/*
 * Base for link requests: the constructor binds the SOA context and refuses a peer id of -1, and
 * send hands the request to the bus, then zeroes the request bytes when secure is set.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.soa.impl.SOAContextImpl;

import java.util.Arrays;

abstract public class AbstractLinkRequest extends AbstractAsyncRequest {

	protected final SOAContextImpl ctx;
	protected boolean secure;

	public AbstractLinkRequest(SOAContextImpl ctx, int sid, byte[] req) {
		super(sid, req);
		this.ctx = ctx;
		if (sid == -1) {throw new IllegalStateException("Peer ID unknown: cannot send request");};
	}
	
	@Override
	public void send(IBusClient bus) {
		bus.sendAsyncRequest(this);
		if (secure) {
			Arrays.fill(getData(), getOffset(), getLength(), (byte) 0);
		}
	}
	
}
