/*
 * Handles a binary token login: reads a process id and a token, validates them against the token
 * stored for the session's process, and replies with a renewed token as bytes. checkAndRenewToken
 * is shared with OnAuthWithPassBin, which asks for a timed expiry.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.BAIO;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;

import java.security.AccessControlException;

public class OnAuthWithTokenBin extends AbstractBinRequestHandler<String> {
	private final SOABus soa;
	
	public OnAuthWithTokenBin(SOABus soa) {
		super(soa.getAdminBin());
		
		this.soa = soa;
	}

	@Override
	protected Promise<String> handle(int rid, int peer, byte[] buf, int off, int len)
	{
		return Promise.of(() -> {
			int [] pos = {off};
			String processId = BAIO.readWord(buf, pos);
			String token = BAIO.readWord(buf, pos);
			// false gives the renewed token an expiry of 0.
			return checkAndRenewToken(soa, peer, processId, token, false);
		});
	}

	/**
	 * The stored token is looked up by the session's process id; the processId argument appears
	 * only in the error message.
	 */
	static String checkAndRenewToken(SOABus soa, int peer, String processId, String token, boolean setExpiry) {
		SOASession session = soa.getSession(peer);
		AuthToken authToken = soa.getAuthToken(session.getProcessId());
		if (authToken != null)
		{
			TimeProvider time = SharedTimeProvider.get(soa.getContext().getAppContext());
			authToken.checkValidity(session.getProcessId(), token, time);
			// The session gets a ClientAuthInfo built with no user, and the renewed token keeps
			// the host info and login of the stored token.
			session.setAuthInfo(new ClientAuthInfo());
			long expiry = setExpiry ? time.currentTimeMillis() + soa.getTokenMaxAge() : 0;
			return soa.generateAuthToken(session.getProcessId(), authToken.getHostInfo(), expiry, authToken.getLogin());
		}
		
		throw new AccessControlException("Invalid token from " + processId);
	}
	
	@Override
	protected byte[] serializeResponse(String token) {
		// getBytes() encodes with the platform default charset.
		return token.getBytes();
	}
}
