package com.dorsavia.soa.impl;

import com.dorsavia.soa.HostInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Server-side settings. Data added with addLoginData is what the client reads through
 * ContextLink.getLoginData.
 */
public interface ContextServerLink {
	/**
	 * Generate a client authentication token.
	 * @return a token.
	 */
	String generateAuthToken(String user, HostInfo info, long millis);

	/**
	 * Can fail with IOException while setting up the token file.
	 */
	void setPersistence(File fileTokens) throws IOException;

	void setMustAuthenticate(boolean authenticate);

	void setProcessHostMapping(Map<String, String> processHostMapping);

	void addListener(SOAServerListener listener);

	boolean isProcessConnected(String processId);
	
	/**
	 * Are we a failover standby ?
	 * @param standby provider of standby flag.
	 */
	void setStandbyFailover(BooleanSupplier standby);
	/**
	 * Companion to setStandbyFailover, which takes a supplier, not a fixed flag.
	 */
	boolean isStandbyFailover();
	/**
	 * Activate a process.
	 *
	 * @param processId the id of the process
	 */
	void activate(String processId);

	/**
	 * Add some data that will be provided at client login time.
	 * @param key key for the data.
	 * @param data the data.
	 */
	void addLoginData(String key, Object data);

	/**
	 * Set a maximum age on password tokens.
	 *
	 * @param millis the maximum age in millis
	 */
	void setPasswordTokenMaxAge(long millis);
}
