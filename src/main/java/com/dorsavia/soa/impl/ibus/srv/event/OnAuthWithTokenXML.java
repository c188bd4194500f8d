/*
 * XML variant of the token login. It reads the token from the request's "token" entry and
 * validates it against the token stored for the session's process. It then marks the session
 * authenticated and completes the future with a renewed token. That token has expiry 0 and keeps
 * the stored host info and login. With no stored token, the future is completed with an
 * AccessControlException.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.util.SharedTimeProvider;

import java.security.AccessControlException;
import java.util.concurrent.CompletableFuture;

public class OnAuthWithTokenXML implements XMLRequest
{
	private final SOABus soa;
	
	public OnAuthWithTokenXML(SOABus soa)
	{
		this.soa = soa;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> future)
	{
		SOASession session = soa.getSession(peerId);
		AuthToken authToken = soa.getAuthToken(session.getProcessId());
		String token = req.getString("token");
		if (authToken != null)
		{
			authToken.checkValidity(session.getProcessId(), token, SharedTimeProvider.get(soa.getContext().getAppContext()));
			session.setAuthInfo(new ClientAuthInfo());
			future.complete(soa.generateAuthToken(session.getProcessId(), authToken.getHostInfo(), 0, authToken.getLogin()));
		} else {
			future.completeExceptionally(new AccessControlException("Invalid token"));
		}
	}
}
