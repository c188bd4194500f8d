/*
 * A namespace identified by a prefix, where an empty prefix marks the default namespace. It
 * creates topic publishers lazily, with ids drawn from the shared TopicManager. Name lookups use a
 * local map, while id lookups go to the manager's registry. Subscription listeners are notified
 * through onSubscription, and each listener's errors are logged without stopping the rest.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.ibus.srv.publisher.TopicManager;
import com.dorsavia.ibus.srv.publisher.TopicPublisher;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServerNameSpaceImpl implements ServerNameSpace {
	private static final Log log = Logging.get(ServerNameSpaceImpl.class);
	
	private final ConcurrentMap<String, SPTopicPublisher> strMap;
	private final String prefix;
	private final TopicManager mgr;
	private final int id;
	private Object context;
	private EventListenerList<NSSubscriptionListener> listeners = 
		new EventListenerList<NSSubscriptionListener>(NSSubscriptionListener.class);
	
	public ServerNameSpaceImpl(String prefix, TopicManager mgr, int id) {
		// The map is presized for 64K sub-topics.
		this.strMap = new ConcurrentHashMap<String, SPTopicPublisher>(64*1024);
		this.id = id;
		this.prefix = Check.notNull(prefix);
		this.mgr = mgr;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public boolean isDefault() {
		return prefix.isEmpty();
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Always returns a publisher, creating one on a miss. getPublisherForFullTopic creates one
	 * only when asked.
	 */
	@Override 
	public SPTopicPublisher getTopicPublisher(String subTopic) {
		SPTopicPublisher pub = strMap.get(subTopic);
		if (pub == null)
			pub = createPublisher(subTopic);
		return pub;
	}

	@Override
	public SPTopicPublisher getTopicPublisher(int topicId) {
		return mgr.getPublisher(topicId);
	}

	public int getTopicId(String topic, boolean create) {
		return mgr.getTopicId(this, topic, create);
	}
	
	@Override
	public void setContext(Object context) {
		this.context = context;
	}
	
	@Override
	public Object getContext() {
		return context;
	}
	
	@Override
	public void addSubscriptionListener(NSSubscriptionListener listener) {
		listeners.add(listener);
	}
	@Override
	public void removeSubscriptionListener(NSSubscriptionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public boolean isSubscribed(NSSubscriptionListener listener) {
		return listeners.contains(listener);
	}
	
	public SPTopicPublisher getPublisherForFullTopic(String topic, boolean create) {
		String subTopic = toSubTopic(topic);
		SPTopicPublisher pub = strMap.get(subTopic);
		if (pub == null && create)
			pub = createPublisher(subTopic);
		return pub;
	}
	
	/**
	 * The caller must pass a topic that starts with the prefix, since the prefix length is removed
	 * unconditionally. For example, prefix "a." and topic "a.x" give "x".
	 */
	private String toSubTopic(String topic) {
		if (prefix.isEmpty())
			return topic;
		else
			return topic.substring(prefix.length());
	}
	
	/**
	 * Two threads can race here. putIfAbsent keeps the first publisher, and only that one is
	 * registered with the manager. The losing thread's id is still consumed and its onNewTopic
	 * hook has already fired.
	 */
	private SPTopicPublisher createPublisher(String subTopic) {
		int topicId = mgr.generateTopicId();
		mgr.server.hooks.onNewTopic(topicId, prefix, subTopic);
		SPTopicPublisher pub = mgr.getFactory().createPublisher(this, topicId, subTopic);
		SPTopicPublisher x = strMap.putIfAbsent(subTopic, pub);
		if (x != null) {
			if (log.isDebugEnabled())
				log.debug("Dropping " + pub + " in favor of " + x);
			pub = x;
		} else {
			if (log.isDebugEnabled())
				log.debug("Creating " + pub);
			mgr.registerPublisher(topicId, pub);
		}
		return pub;
	}

	/**
	 * A failing listener is logged and the remaining listeners are still called.
	 */
	public void onSubscription(ClientSession clt, TopicPublisher[] topics) {
		for (NSSubscriptionListener listener : listeners.getListenerList())
			try {
				listener.onSubscription(this, clt, topics);
			} catch (Exception e) {
				log.error(e, e);
			}
	}
}
