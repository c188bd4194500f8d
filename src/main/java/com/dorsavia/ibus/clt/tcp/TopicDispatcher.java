/*
 * Maps numeric topic ids to Subscription objects in an int-keyed hash map, guarded by the instance
 * lock. isSubscribed, getTopic and getListener fetch the subscription under the lock, then query
 * it outside the lock. addSubscription replaces any earlier entry for the same id.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

public class TopicDispatcher {

	private final IntMap<Subscription> subscriptions = new IntHashMap3<Subscription>(
		0x10000);

	/**
	 * The lock is held only while removing the entry; the subscription is cancelled after the lock
	 * is released.
	 */
	public void unsubscribe(int topic) {
		Subscription s = removeSubscription(topic);
		if(s != null) {
			s.cancel();
		}
	}

	synchronized Subscription getSubscription(int topic) {
		return subscriptions.get(topic);
	}

	private synchronized Subscription removeSubscription(int topic) {
		return subscriptions.remove(topic);
	}

	public synchronized void addSubscription(int topicId, Subscription subscription) {
		subscriptions.put(topicId, subscription);
	}

	public synchronized Subscription[] getSubscriptions() {
		return subscriptions.toArray(new Subscription[0]);
	}

	public boolean isSubscribed(int topic) {
		Subscription s = getSubscription(topic);
		// A subscription whose listener was cleared by cancel counts as not subscribed, even while
		// it is still in the map.
		return s != null && s.getListener() != null;
	}

	public String getTopic(int topicId) {
		Subscription s = getSubscription(topicId);
		return s == null ? null : s.getTopic();
	}

	public PublishListener getListener(int topicId) {
		Subscription s = getSubscription(topicId);
		return s == null ? null : s.getListener();
	}


	public synchronized int getSubscriptionCount() {
		return subscriptions.size();
	}
}
