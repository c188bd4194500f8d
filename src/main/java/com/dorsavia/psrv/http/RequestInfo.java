/*
 * Holds a request's login session and client socket address, and gives the user id (null when
 * there is no session) and the client IP as text.
 */
package com.dorsavia.psrv.http;

import flak.login.FlakSession;

import java.net.InetSocketAddress;

public class RequestInfo {
	private final FlakSession session;
	private final InetSocketAddress address;

	public RequestInfo(FlakSession session, InetSocketAddress address) {
		this.session = session;
		this.address = address;
	}

	public String getUserId() {
		return session == null? null:session.getUser().getId();
	}

	public String getIP() {
		return address.getAddress().getHostAddress();
	}
}
