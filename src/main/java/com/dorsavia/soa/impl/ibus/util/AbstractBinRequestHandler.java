/*
 * Server-side base for binary requests. exec logs receipt, runs the subclass's asynchronous handle
 * on the raw request bytes, and answers the same request id and peer once the returned promise
 * settles. A success is turned into bytes by serializeResponse and sent as a normal reply. A
 * failure is sent back either as the throwable itself or as a stack trace, as
 * canSerializeException decides.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;

public abstract class AbstractBinRequestHandler<R> implements BinRequest {
	private static final Log log = Logging.get(AbstractBinRequestHandler.class);
	private final IBusClient bus;

	public AbstractBinRequestHandler(IBusClient bus) {
		this.bus = bus;
	}

	@Override
	public void exec(final int rid, final int peer, final byte[] buf, final int off, final int len) throws IOException {
		if (log.isDebugEnabled())
			log.debug("Received " + getClass().getSimpleName());
		// The reply is sent from the promise callbacks, so exec returns before handle's result
		// exists; rid and peer are captured to address that later reply.
		Promise.compose(() -> handle(rid, peer, buf, off, len)).then(r -> {
			if (log.isDebugEnabled())
				log.debug("Replying to %s with %s", getClass().getSimpleName(), r);
			bus.reply(rid, peer, serializeResponse(r));
		}).fail(t -> {
			if (canSerializeException(t))
				bus.replyThrowable(rid, peer, t);
			else
				bus.replyStack(rid, peer, t);
		});
	}

	/**
	 * The default returns false, so every failure goes back as a stack trace. Subclasses override
	 * this to send throwables the peer can rebuild.
	 */
	protected boolean canSerializeException(Throwable t) {
		return false;
	}

	protected abstract byte[] serializeResponse(R response) throws Exception;

	protected abstract Promise<R> handle(int rid, int peer, byte[] buf, int off, int len) throws Exception;

}
