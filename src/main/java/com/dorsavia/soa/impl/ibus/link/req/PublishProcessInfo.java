/*
 * Sends the process info, rendered as XML under a ProcessInfo element, to a peer and ignores any
 * reply; toString shows the process id.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.soa.impl.SOAContextImpl;

public class PublishProcessInfo extends AbstractLinkRequest {

	public PublishProcessInfo(int sid, SOAContextImpl ctx) {
		super(ctx, sid, ctx.getProcessInfo().asConfig().toXML("ProcessInfo").getBytes());
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean isPartial) throws Exception {
		//nothing to do
	}

	@Override
	public String toString() {
		return "PublishProcessInfo("+ctx.getProcessId()+")";
	}
}
