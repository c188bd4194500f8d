/*
 * Turns a bus request into a promise: exec sends the request while the link is connected and
 * returns the promise, and the bus callbacks settle it. A response decoded by the subclass's
 * readValue resolves it, and a timeout or error rejects it.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.TimeoutException;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;

abstract public class AbstractPromiseRequest<R> extends AbstractLinkRequest {

    private static final Log log = Logging.get(AbstractPromiseRequest.class);

	private final PromiseImpl<R> promise = new PromiseImpl<R>();
	public AbstractPromiseRequest(SOAContextImpl ctx, int sid, byte[] req) {
		super(ctx, sid, req);
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean isPartial) throws Exception {
		R r = readValue(msg, off, len);
        if (log.isDebugEnabled()) {
			log.debug("Received response to %s: %s => %s", getClass().getSimpleName(), new String(msg, off, len), r);
        }
		promise.resolve(r);
    }

	/**
	 * Subclasses decode the slice msg[off, off+len); if this throws, onResponse stops before
	 * resolve, so the promise is not resolved by that call.
	 */
	protected abstract R readValue(byte[] msg, int off, int len) throws Exception;

	@Override
	public void onTimeout() {
		promise.tryReject(new TimeoutException());
	}

	@Override
	public void onError(Exception err) throws Exception {
		promise.tryReject(err);
	}

	/**
	 * When the link is not connected, nothing is sent and the promise comes back unsettled.
	 */
	public Promise<R> exec() {
		IbusLink link = (IbusLink) ctx.getLink();
		if (link.isConnected()) {
			if (log.isDebugEnabled()) {
				log.debug("Sending " + getClass().getSimpleName());
			}
			getBus(link).sendAsyncRequest(this);
		}
		return promise;
	}

	protected IBusClient getBus(IbusLink link) {
		return link.getBus();
	}
}
