package com.dorsavia.psrv.http;

import flak.Request;
import flak.spi.AfterHook;
import flak.spi.BeforeHook;

/**
 * Keeps the user and address of the request the current thread serves; null outside a request.
 */
public class SetUserIdPlugin implements BeforeHook, AfterHook {
	private final ThreadLocal<RequestInfo> info = new ThreadLocal<>();
	private final PersistentSessionManager psm;

	public SetUserIdPlugin(PersistentSessionManager psm) {
		this.psm = psm;
	}

	@Override
	public void before(Request r) {
		info.set(new RequestInfo(psm.getCurrentSession(r), r.getRemoteAddress()));
	}

	@Override
	public void after(Request r) {
		info.remove();
	}

	public String getCurrentUser() {
		RequestInfo i = info.get();
		return i == null ? null : i.getUserId();
	}

	public String getCurrentIP() {
		RequestInfo i = info.get();
		return i == null ? null : i.getIP();
	}
}
