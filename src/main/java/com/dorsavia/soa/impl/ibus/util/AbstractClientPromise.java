/*
 * Sends one asynchronous request to a bus peer and exposes the answer as a promise. exec
 * serializes the request, optionally with a calling-user header in front, looks up the peer id
 * from the service's current connection and sends an AsyncRequest. That request's callbacks later
 * resolve or reject the shared promise. Any failure before the send, including an unknown peer id,
 * rejects the promise at once, and exec never throws.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

import java.io.IOException;

public abstract class AbstractClientPromise<CnxData extends AbstractConnectionData, Req, Rsp> {

	private static final Log log = Logging.get(AbstractClientPromise.class);

	protected final IbusClientService clt;
	/**
	 * Each instance has a single promise, so calling exec again returns the same promise that the
	 * first call already settles.
	 */
	private final PromiseImpl<Rsp> promise;
	/**
	 * -1 means no timeout is set; only a positive value is passed to the request.
	 */
	private long timeout = -1;
	/**
	 * When true, exec prefixes the request with the calling user's context through
	 * serializeWithUser.
	 */
	protected boolean sendCallingUser;

	public AbstractClientPromise(IbusClientService clt) {
		this.promise = new PromiseImpl<>();
		this.clt = clt;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}


	public Promise<Rsp> exec(Req req) {
		try {
			final byte[] msg = sendCallingUser ? serializeWithUser(req) : serialize(req);
			CnxData cnx = (CnxData) clt.getConnection();
			int peerId = getPeerId(cnx);
			// A peer id of zero or less means the handler's bus id is not known yet. The exception
			// is caught below and turns into a rejected promise.
			if (peerId <= 0)
				throw new IllegalStateException("Bus ID of request handler is unknown");
			if (log.isDebugEnabled())
				log.debug("%s: Executing promise with req %s", this.getClass().getSimpleName(), req);

			cnx.sendAsyncRequest(new AsyncRequest(peerId, msg));

		} catch (Exception e) {
			log.error(e);
			promise.reject(e);
		}

		return promise;
	}


	protected byte[] serializeWithUser(Req req) throws Exception {
		final byte[] request = serialize(req);
		final ByteArrayOutputStream3 out = new ByteArrayOutputStream3(request.length + 64);

		// Write calling user op and a placeholder for the context length
		IO.writeInt(out, -1346383905);
		// The placeholder keeps offset 4 free so the real header length can be written there once
		// the user fields' size is known.
		IO.writeInt(out, -1);

		// Write current user
		User user = ((AbstractService) clt).getCallingUser();
		// With no calling user, an id of -1 and a null login are written, so the header layout
		// stays the same.
		if (user != null) {
			IO.writeInt(out, user.getId());
			IO.writeString(out, user.getLogin());
		} else {
			IO.writeInt(out, -1);
			IO.writeString(out, null);
		}

		// Write length of user context
		final int length = out.size();
		out.write(request);

		byte[] bytes = out.getBuffer();
		// This overwrites the placeholder with the number of bytes before the request: the op and
		// length ints, the user id and the encoded login. The receiver can then skip straight to
		// the request bytes.
		BAIO.writeInt(length, bytes, 4);
		return bytes;
	}


	protected abstract int getPeerId(final CnxData cnx);

	protected abstract Rsp deserialize(byte[] msg, int off, int len) throws IOException;

	protected abstract byte[] serialize(Req req) throws Exception;



	private class AsyncRequest extends AbstractAsyncRequest {

		public AsyncRequest(int peerId, byte[] msg) {
			super(peerId, msg);
			// A non-positive timeout leaves the default of AbstractAsyncRequest in place.
			if (AbstractClientPromise.this.timeout > 0)
				super.setTimeout(AbstractClientPromise.this.timeout);
		}

		@Override
		public void onResponse(byte[] msg, int off, int len, boolean chn) {
			try {
				Rsp rsp = deserialize(msg, off, len);
				log.debug("%s got response %s", this, rsp);
				promise.resolve(rsp);
			} catch (Exception e) {
				promise.reject(e);
			}
		}

		@Override
		public void onTimeout() throws Exception {
			// Hitting the timeout only logs the event. The promise stays pending and can still be
			// resolved by a late response.
			log.error("Timeout occurred (%dms) on %s. Will keep on waiting", getTimeout(AbstractClientPromise.this.timeout), AbstractClientPromise.this);
		}

		@Override
		public void onError(Exception error) {
			log.debug(error);
			promise.reject(error);
		}

		@Override
		public String toString() {
			return AbstractClientPromise.this.getClass().getSimpleName() + "-AsyncRequest(peer=" + super.getPeerId() + ")";
		}
	}
}
