package com.dorsavia.ibus.srv;

import java.util.EventListener;

/**
 * Notified as clients log on to and log off from this server.
 */
public interface ClientConnectionListener extends EventListener
{
	/**
	 * Called when a client is connected to the server and logged on.
	 */
	public void clientConnected(ClientSession clt) throws Exception;

	/**
	 * Called when a client from this server has logged off.
	 */
	public void clientDisconnected(ClientSession clt) throws Exception;
}
