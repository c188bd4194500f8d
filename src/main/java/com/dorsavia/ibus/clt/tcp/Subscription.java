/*
 * Tracks one topic subscription in a name space, holding the topic string, a listener, and a
 * numeric topic id that stays -1 until onTopicId assigns it. onTopicId registers the subscription
 * with the connection's topic dispatcher and can send a notification. If the subscription was
 * already cancelled, it may unsubscribe instead. It then wakes threads blocked in waitForTopicId.
 * onPublish forwards payloads to the current listener and logs any exception the listener throws
 * rather than passing it on.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.TopicListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.LogUtils;

public class Subscription {
	private static final Log log = Logging.get(Subscription.class);

	private final BusClientNameSpace ns;
	private final String topic;
	private PublishListener listener;
	private int topicId = -1;

	public Subscription(BusClientNameSpace ns, String topic, PublishListener listener) {
		this.ns = ns;
		this.topic = Check.notNull("topic", topic);
		this.listener = listener;
	}

	public void cancel() {
		// Clearing the listener first means a concurrent onPublish, or a later onTopicId, treats
		// the subscription as cancelled.
		listener = null;
		ns.unsubscribe(this);
	}

	public String getTopic() {
		return topic;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setListener(PublishListener listener) {
		this.listener = listener;
	}

	public void onTopicId(BusConnection bus, int topicId, boolean sendNotification) {
		this.topicId = topicId;
		if (listener != null) {
			bus.topicDispatcher.addSubscription(topicId, this);
			if (sendNotification) bus.notifySubscribe(topicId, false);
			if (listener instanceof TopicListener) {
				try {
					((TopicListener)listener).onTopic(topicId, topic);
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		} else {
			if (log.isDebugEnabled()) log.debug("Probably already un-subscribed to %s", topic);
			if (!sendNotification) ns.unsubscribe(this);
		}
		// Runs in both branches, so waiters wake even when the subscription was cancelled before
		// its id arrived.
		synchronized (this) {
			notifyAll();
		}
	}

	public PublishListener getListener() {
		return listener;
	}

	public void resetTopicId() {
		this.topicId = -1;
	}

	public void onPublish(int topic, byte[] buf, int off, int length, boolean isCopy) {
		// Reads the field once, so a concurrent cancel between the null check and the call cannot
		// cause a NullPointerException.
		PublishListener listener = this.listener;
		if (listener != null) {
			try {
				listener.onPublish(topic, buf, off, length, isCopy);
			} catch (Exception e) {
				log.error(e, "Exception in %s listener while reading '%s': %s", topic, msgToString(buf, off, length), e);
			}
		}
	}

	private static String msgToString(byte[] buf, int off, int length) {
		try {
			return LogUtils.toString(buf, off, length);
		} catch (Throwable t) {
			log.error(t, "Error while printing message: %s", t);
			// If formatting fails, this falls back to buffer length, offset and length, so the
			// listener error is still logged.
			return "<" + (buf != null ? "buf.length=" + buf.length : "buf=null") + " off=" + off + " length=" + length + ">";
		}
	}

	/**
	 * The loop handles spurious wakeups and returns at once if an id is already set; after
	 * resetTopicId, callers block again.
	 */
	public synchronized void waitForTopicId() throws InterruptedException {
		while (topicId == -1) {
			wait();
		}
	}

	public String toString() {
		return "Subscription@" +
				   Integer.toHexString(super.hashCode()) + "{" +
				   "ns=" + ns.getPrefix() +
				   ", topic='" + topic + '\'' +
				   ", topicId=" + topicId +
				   '}';
	}
}
