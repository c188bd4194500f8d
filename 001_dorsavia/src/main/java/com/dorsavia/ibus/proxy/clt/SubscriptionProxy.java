package com.dorsavia.ibus.proxy.clt;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;

/**
 * Hands publications for one topic to the local topic publisher, which serves the local
 * subscribers.
 */
public class SubscriptionProxy implements PublishListener {

	private final SPTopicPublisher mgr;

	public SubscriptionProxy(int topic, ProxyClient client, ProxyServer srv) {
		mgr = srv.getTopicPublisher(topic);
	}
	
	/**
	 * data must hold the frame header in the 11 bytes before off. For example, off 11 and len 50
	 * republish from offset 0 with length 61.
	 */
	@Override
	public void onPublish(int topic, byte[] data, int off, int len,boolean isCopy)
			throws Exception {
		//Republish including the 11-byte frame header
		mgr.publishFrame(data, off-11, len+11, true);
	}

	public synchronized void subscribe(ClientSession s) {
		mgr.subscribe(s);
	}

	public synchronized void unsubscribe(ClientSession s) {
		mgr.unsubscribe(s);
	}
}
