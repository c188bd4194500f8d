package com.dorsavia.soa.impl;

import java.util.EventListener;

/**
 * Listener for processes connecting to and disconnecting from the SOA server.
 */
public interface SOAServerListener extends EventListener {
	/**
	 * Called when a process connects.*/
	public default void processConnected(ProcessSession t) {}
	/** Called when a process disconnects. */
	public default void processDisconnected(ProcessSession t) {}
}
