/*
 * Remote calls a proxy makes on its server to log its clients on and off.
 */
package com.dorsavia.ibus.proxy;

import java.util.Map;

public interface Operations {
	
	public Map<String, Object> logon(Map<String, Object> loginData) throws Exception;

	public void loggedOut(int busId) throws Exception;
}
