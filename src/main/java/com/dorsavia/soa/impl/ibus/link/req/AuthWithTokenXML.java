/*
 * Sends an XML AuthToken request, then resolves its promise with the reply decoded as a String or
 * rejects it on error. Unlike AuthWithTokenBin, it sets no timeout and no secure flag.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

public class AuthWithTokenXML extends AbstractLinkRequest {
	private final PromiseImpl<String> res = new PromiseImpl<>();
	public AuthWithTokenXML(SOAContextImpl ctx, int sid, String token) {
		super(ctx, sid, XMLRequest.req("AuthToken", "token", token));
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean isPartial) throws Exception {
		res.resolve(new String(msg, off, len));
	}

	@Override
	public void onError(Exception err) throws Exception {
		res.reject(err);
	}

	/**
	 * When the link is down, nothing is sent and the promise is returned unsettled.
	 */
	public PromiseImpl<String> exec() {
		IbusLink link = (IbusLink) ctx.getLink();
		if (link.isConnected()) {
			link.getBus().sendAsyncRequest(this);
		}
		return res;
	}

}
