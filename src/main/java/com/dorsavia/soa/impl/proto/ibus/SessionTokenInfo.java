/*
 * Holds one client process's session token, which IbusGateway compares during login.
 */
package com.dorsavia.soa.impl.proto.ibus;

public class SessionTokenInfo {

	final long sessionToken;

	public SessionTokenInfo(long sessionToken) {
		this.sessionToken = sessionToken;
	}
}
