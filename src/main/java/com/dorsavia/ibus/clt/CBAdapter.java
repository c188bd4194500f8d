/*
 * Adapts the request-listener callbacks to an older RequestCallback: a response slice is copied
 * out before being passed on, errors are logged and delivered as interrupts, and timeouts and
 * interrupts pass straight through.
 */
package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.RequestCallback;
import com.dorsavia.ibus.RequestListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Arrays;

/**
 * Adapter for old Callback methods.
 * 
 * @deprecated use request methods instead.
 */
@Deprecated
class CBAdapter implements RequestListener {
	private final static Log log = Logging.get(CBAdapter.class);
	private final RequestCallback callback;

	public CBAdapter(RequestCallback callback) {
		this.callback = callback;
	}

	/** {@inheritDoc} */
	public void onResponse(byte[] msg, int off, int len, boolean open) throws Exception {
		// Copies only msg[off, off+len) into a fresh array, and the open flag is not forwarded.
		callback.onResponse(Arrays.copyOfRange(msg, off, off + len));
	}

	/** {@inheritDoc} */
	public void onError(Exception e) throws Exception {
		log.error(e, e);
		callback.onInterrupt();
	}

	/** {@inheritDoc} */
	public void onTimeout() throws Exception {
		callback.onTimeout();
	}

	/** {@inheritDoc} */
	public void onInterrupt() throws Exception {
		callback.onInterrupt();
	}

}
