package com.dorsavia.ibus.srv;

import java.util.EventListener;

/**
 * Gets client connect and disconnect events plus topic subscription add and remove events.
 */
public interface BusSrvListener extends ClientConnectionListener, EventListener
{

	/**
	 * Called when a subscription event occurs.
	 * 
	 * @param client
	 *            involved client
	 * @param add
	 *            true if the topic was added; false if it was removed
	 * @param uid
	 *            ID of the topic
	 * @param name
	 *            Name of the topic
	 */
	public void subscriptionEvent(ClientSession client, boolean add, int uid, String name) throws Exception;

}
