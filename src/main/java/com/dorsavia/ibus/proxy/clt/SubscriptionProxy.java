/*
 * Relays one remote topic to local subscribers. Constructing it subscribes the upstream connection
 * to the topic's full name. Each publish arriving there is republished through the local topic
 * publisher, with the original sender kept as origin.
 */
package com.dorsavia.ibus.proxy.clt;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;

public class SubscriptionProxy implements PublishListener {

	private final SPTopicPublisher mgr;

	public SubscriptionProxy(int topic, ProxyClient client, ProxyServer srv) {
		mgr = srv.getTopicPublisher(topic);
		client.subscribe(mgr.getFullTopic(), this);
	}
	
	/**
	 * data must hold the 7-byte frame header before off; it is republished under the local topic id.
	 */
	@Override
	public void onPublish(int topic, byte[] data, int off, int len,boolean isCopy)
			throws Exception {
		mgr.publish(Header.getOrigin(data, off-Header.HEADER_LENGTH), data, off, len, true);
	}

	/**
	 * Synchronized so that subscribe and unsubscribe calls on the shared publisher do not
	 * interleave.
	 */
	public synchronized void subscribe(ClientSession s) {
		mgr.subscribe(s);
	}

	public synchronized void unsubscribe(ClientSession s) {
		mgr.unsubscribe(s);
	}
}
