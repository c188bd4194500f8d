/*
 * Callback that checks a client's login data against its ClientRef, returning a result map or
 * throwing.
 */
package com.dorsavia.ibus.srv;

import java.util.Map;

public interface LoginChecker {
	Map<String,Object> validateLogin(ClientRef ref, Map<String,Object> cltData) throws Exception;
}
