/*
 * Callback told when a client session subscribes to topics inside a server namespace, and it may
 * throw.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisher;

import java.util.EventListener;

public interface NSSubscriptionListener extends EventListener {
	void onSubscription(ServerNameSpace nameSpace, ClientSession clt, TopicPublisher[] topics) throws Exception;
}
