/*
 * A prefixed part of the topic space that yields publishers by sub-topic or numeric id, carries a
 * context object and holds subscription listeners.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.srv.publisher.TopicPublisher;

public interface ServerNameSpace {
	boolean isDefault();
	int getId();
	String getPrefix();
	TopicPublisher getTopicPublisher(String subTopic);
	TopicPublisher getTopicPublisher(int topicId);
	void setContext(Object context);
	Object getContext();
	void addSubscriptionListener(NSSubscriptionListener l);
	void removeSubscriptionListener(NSSubscriptionListener l);
	boolean isSubscribed(NSSubscriptionListener l);
}
