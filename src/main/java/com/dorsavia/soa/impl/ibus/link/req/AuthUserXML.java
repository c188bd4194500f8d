/*
 * Sends an XML AuthUser request carrying the login and password, and settles its own promise. A
 * JSON reply decoded into UserImpl resolves it, and a timeout or error rejects it. The caller's
 * password array is zeroed once the XML is built, and the auth timeout applies. exec sends only
 * while the link is connected.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.TimeoutException;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.Arrays;

public class AuthUserXML extends AbstractLinkRequest {
	private static final Log log = Logging.get(AuthUserXML.class);

	private final PromiseImpl<User> promise = new PromiseImpl<User>();
	public AuthUserXML(SOAContextImpl ctx, int sid, String login, char[] password) {
		super(ctx, sid, XMLRequest.req("AuthUser", "login", login, "password", new String(password)));
		Arrays.fill(password, '\0');
		setTimeout(ctx.getAuthTimeout());
		this.secure = true;
	}

	/**
	 * Zeroes the request bytes after the base send, whether or not secure is set.
	 */
	@Override
	public void send(IBusClient bus) {
		super.send(bus);
		Arrays.fill(getData(), getOffset(), getLength(), (byte)0);
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean isPartial) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Received response to auth request");
		}
		promise.resolve(JsonUtils.MAPPER.readValue(msg, off, len, UserImpl.class));
	}

	@Override
	public void onTimeout() {
		log.warn("Authentication request timed out");
		promise.tryReject(new TimeoutException("Authentication request timed out"));

	}

	@Override
	public void onError(Exception err) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Received auth error: " + err, err);
		}
		promise.tryReject(err);
	}

	/**
	 * When the link is not connected, nothing is sent and the promise comes back unsettled.
	 */
	public Promise<User> exec() {
		IbusLink link = (IbusLink) ctx.getLink();
		if (link.isConnected()) {
			link.getBus().sendAsyncRequest(this);
		}
		return promise;
	}

}
