/*
 * Callback told when a client session unsubscribes from topics inside a server namespace, and it
 * may throw.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisher;

import java.util.EventListener;

public interface NSUnsubscriptionListener extends EventListener {
	void onUnsubscription(ServerNameSpace nameSpace, ClientSession clt, TopicPublisher[] topics) throws Exception;
}
