/*
 * Carries what a client process needs to set up front-end access to a service: service type and
 * name, protocol, session and service access tokens, the client process id and an optional user.
 * It can be built from a ServiceInfo on the sending side, from a request Config, or from a binary
 * buffer. The last two paths decode the user from a JSON string into UserImpl.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.io.BAIO;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.io.IOException;

/**
 * Message to instantiate FrontEnd service access on Client process.
 */
public class NotifyServiceAccessMessage {

	public final String type;
	public final String name;
	public final User user;
	public final String protocol;
	public final long sessionToken;
	public final String clientProcessId;
	public final long serviceAccessToken;

	public NotifyServiceAccessMessage(ServiceInfo info, String protocol, long sessionToken, long serviceAccessToken,
			String clientProcessId) {
		type = info.getType();
		name = info.getName();
		this.protocol = protocol;
		this.sessionToken = sessionToken;
		this.serviceAccessToken = serviceAccessToken;
		this.clientProcessId = clientProcessId;
		// The ServiceInfo path never sets a user.
		this.user = null;
	}

	NotifyServiceAccessMessage(Config req) throws IOException {
		type = req.getString("type");
		name = req.getString("name");
		protocol = req.getString("protocol");
		// Tokens arrive as strings and are parsed as longs, so a missing or non-numeric value
		// throws NumberFormatException. The service access token is read from the key token.
		sessionToken = Long.parseLong(req.getString("sessionToken"));
		clientProcessId = req.getString("clientProcessId");
		serviceAccessToken = Long.parseLong(req.getString("token"));
		String u = req.getString("user");
		// A null user string gives a null user; otherwise the JSON must bind to UserImpl or an
		// IOException is thrown.
		this.user = u != null ? JsonUtils.MAPPER.readValue(u, UserImpl.class) : null;
	}

	public NotifyServiceAccessMessage(byte[] buf, int off, int len) throws JsonProcessingException {
		// The one-element array is a read cursor that each BAIO call advances. The reads must keep
		// this exact order, which is the wire layout: three words, two longs, one word, then the
		// user string.
		int[] pos = { off };
		type = BAIO.readWord(buf, pos);
		name = BAIO.readWord(buf, pos);
		protocol = BAIO.readWord(buf, pos);
		sessionToken = BAIO.readLong(buf, pos);
		serviceAccessToken = BAIO.readLong(buf, pos);
		clientProcessId = BAIO.readWord(buf, pos);
		String u = BAIO.readString(buf, pos);
		this.user = u != null ? JsonUtils.MAPPER.readValue(u, UserImpl.class) : null;
	}

}
