/*
 * Keeps the topic subscriptions for one prefix over a bus connection, in a map guarded by this
 * object's monitor. Subscribing reuses or creates one Subscription per topic and sets its
 * listener. It then splits the subscriptions by whether the topic id is known, with -1 meaning
 * unknown. When the connection is up or coming up, a server at LoginData.V2 or later gets one
 * namespace-subscribe request, and its reply also supplies the namespace id. Older servers get a
 * topic lookup for the unknown ids only, and the known ids are activated at once. resubscribe,
 * resetTopicIds and resetId let the caller replay or clear this state.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.ClientNameSpace;
import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.clt.reqs.sys.GetTopics2;
import com.dorsavia.ibus.clt.reqs.sys.NameSpaceSubscribe;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusClientNameSpace implements ClientNameSpace
{
	private static final Log log = Logging.get(BusClientNameSpace.class);
	/**
	 * Keyed by topic without the prefix. Entries are removed only by unsubscribe(Subscription),
	 * and only when it actually sends an unsubscribe.
	 */
	private final HashMap<String, Subscription> subscriptions = new HashMap<>();
	private final BusConnection bus;
	private final String prefix;
	/**
	 * Namespace id from the server, -1 until the first V2 reply sets it; later replies do not
	 * overwrite it until resetId.
	 */
	private int id = -1;
	public BusClientNameSpace(final BusConnection bus, final String prefix)
	{
		this.bus = bus;
		this.prefix = Check.notNull(prefix);
	}
	/**
	 * Sends an unsubscribe only if sub is still the object mapped to its topic and its id is
	 * known. A replaced subscription or an unresolved id leaves both the map and the server
	 * untouched.
	 */
	synchronized void unsubscribe(final Subscription sub)
	{
		final Subscription old = subscriptions.get(sub.getTopic());
		if (old == sub && old.getTopicId() != -1) {
			if (log.isDebugEnabled()) {
				log.debug("Unsubscribing %s", old);
			}
			bus.notifyUnsubscribe(old.getTopicId());
			subscriptions.remove(sub.getTopic());
		}
		else if (log.isDebugEnabled()) {
			log.debug("Do not send unsubscribe on %s as another subscription (%s) was done, or topicId is not yet known.", sub, old);
		}
	}
	@Override
	public String getPrefix() {
		return prefix;
	}
	@Override
	public void subscribe(final String[] topic, final PublishListener[] listener)
	{
		final Subscription[] subs = getSubscriptions(topic);
		final ArrayList<Subscription> complete   = new ArrayList<>(topic.length);
		final ArrayList<Subscription> incomplete = new ArrayList<>(topic.length);
		for (int i = 0; i < subs.length; i++) {
			final Subscription s = subs[i];
			// The two arrays are matched by index, so listener needs at least as many entries as
			// topic.
			s.setListener(listener[i]);
			(s.getTopicId() == -1 ? incomplete : complete).add(s);
		}
		// With no connection the listeners are only stored, and resubscribe can send them later.
		if (bus.isConnected() || bus.isConnecting()) {
			if (serverSupportsNamespace()) {
				finishSubscriptionV2(complete, incomplete);
			}
			else {
				finishSubscriptionV1(complete, incomplete);
			}
		}
	}
	private void finishSubscriptionV2(final ArrayList<Subscription> complete, final ArrayList<Subscription> incomplete) {
		if (log.isDebugEnabled()) {
			log.debug("subscribing %s and %s", complete, incomplete);
		}
		final NameSpaceSubscribe.Callback cb = new NameSpaceSubscribe.Callback() {
			@Override
			public void onTopics(int nsId, int[] topics) {
				if (id == -1) {
					id = nsId;
				}
				// The ids come back in the order of incomplete, so topics[i] is assigned to
				// incomplete.get(i).
				for (int i = 0; i < topics.length; i++) {
					incomplete.get(i).onTopicId(bus, topics[i], false);
				}
			}
		};
		bus.sendAsyncRequest(NameSpaceSubscribe.get(this, complete, incomplete, cb));
		// Known ids are activated right away without waiting for the reply, with false where the
		// V1 path passes true.
		for (final Subscription sub : complete) {
			sub.onTopicId(bus, sub.getTopicId(), false);
		}
	}
	private void finishSubscriptionV1(final List<Subscription> complete, final List<Subscription> incomplete)
	{
		if (incomplete.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Sending GET_TOPICS for %d topics", incomplete.size());
			}
			// Only topics without an id are looked up; each result goes to incomplete by position,
			// and the connection is flushed once afterwards.
			bus.sendAsyncRequest(new GetTopics2(prefix, incomplete) {
				@Override
				protected void onTopics(int[] topics) {
					for (int i = 0; i < topics.length; i++) {
						incomplete.get(i).onTopicId(bus, topics[i], true);
					}
					bus.flush();
				}
			});
		}
		if (complete.size() > 0) {
			for (final Subscription sub : complete) {
				sub.onTopicId(bus, sub.getTopicId(), true);
			}
			// One flush covers every known id activated in the loop above.
			bus.flush();
		}
	}
	private boolean serverSupportsNamespace() {
		return bus.getServerVersion() >= LoginData.V2;
	}
	/**
	 * Returns one Subscription per topic in the same order. It creates and stores one with a null
	 * listener for each topic not yet mapped, so a topic repeated in the array yields the same
	 * object twice.
	 */
	private synchronized Subscription[] getSubscriptions(final String[] topic)
	{
		final Subscription[] res = new Subscription[topic.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = subscriptions.get(topic[i]);
			if (res[i] == null) {
				res[i] = new Subscription(this, topic[i], null);
				subscriptions.put(topic[i], res[i]);
			}
		}
		return res;
	}
	@Override
	public void subscribe(final String topic, final PublishListener listener) {
		subscribe(new String[] {topic}, new PublishListener[] {listener});
	}
	/**
	 * After subscribing, blocks until the topic id arrives, but only while connected or
	 * connecting; an interrupt is rethrown as a RuntimeException.
	 */
	public void subscribeSync(final String topic, final PublishListener listener)
	{
		subscribe(new String[] {topic}, new PublishListener[] {listener});
		try {
			if (bus.isConnected() || bus.isConnecting()) {
				getSubscription(topic).waitForTopicId();
			}
		}
		catch (final InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public synchronized void unsubscribe(final String topic, final PublishListener listener)
	{
		final Subscription sub = subscriptions.get(topic);
		if (sub != null) {
			sub.cancel();
		}
		else {
			log.warn("No subscription found for '%s' in namespace '%s'", topic, prefix);
		}
	}
	@Override
	public int unsubscribe(final String topic) {
		final Subscription s = getSubscription(topic);
		if (s != null) {
			s.cancel();
			return s.getTopicId();
		}
		return -1;
	}
	@Override
	public void publish(final String topic, final byte[] msg, final int offset, final int length) 
	throws IOException
	{
		// Passing true lets an unknown topic be resolved by a blocking server request before
		// publishing.
		bus.publish(getTopicId(topic, true), msg, offset, length, true);
	}
	@Override
	public void publishToPeer(int peer, String topic, byte[] buf, int off, int len) throws IOException {
		bus.publishToPeer(peer, getTopicId(topic, true), buf, off, len, true);
	}
	@Override
	public boolean isSubscribed(final String topic) {
		final Subscription s = getSubscription(topic);
		return s == null ? false : s.getListener() != null;
	}
	@Override
	public PublishListener getListener(final String topic) {
		final Subscription s = getSubscription(topic);
		return s == null ? null : s.getListener();
	}
	/**
	 * With syncRequest set, a connected bus and no known id, this asks the server directly. It
	 * sends byte 0x10 followed by the prefixed topic bytes and reads the id from the first int of
	 * the reply; for prefix "a." and topic "b" the payload is 0x10 then "a.b". That id is not
	 * stored in any Subscription. Every other case returns the cached id or -1.
	 */
	public int getTopicId(final String topic, final boolean syncRequest) 
	{
		final Subscription s = getSubscription(topic);
		if (syncRequest && (s == null || s.getTopicId() == -1)
				&& bus.isConnected()) {
			try {
				return BAIO.readInt(bus.sendSystemRequest(
					Util.concat((byte) 0x10, (prefix + topic).getBytes())), 0);
			}
			catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		else {
			return s == null ? -1 : s.getTopicId();
		}
	}
	private synchronized Subscription getSubscription(final String topic) {
		return subscriptions.get(topic);
	}
	/**
	 * Replays, in one batch, every stored subscription that has a listener and returns how many it
	 * sent. It calls subscribe while holding the monitor, which getSubscriptions re-enters.
	 */
	public synchronized int resubscribe()
	{
		final ArrayList<String> topics = new ArrayList<>();
		final ArrayList<PublishListener> listeners = new ArrayList<>();
		for (final Subscription s : subscriptions.values()) {
			if (s.getListener() != null) {
				topics.add(s.getTopic());
				listeners.add(s.getListener());
			}
		}
		if (topics.size() > 0) {
			subscribe(topics.toArray(new String[0]), listeners.toArray(new PublishListener[0]));
		}
		return topics.size();
	}
	public synchronized void resetTopicIds()
	{
		for (final Subscription s : subscriptions.values()) {
			s.resetTopicId();
		}
	}
	/**
	 * Claims the topics that start with this prefix: it strips the prefix, subscribes them in one
	 * batch, nulls their slots in the caller's array and returns the count. For prefix "a." and
	 * {"a.x", "b.y"}, it subscribes "x" and leaves {null, "b.y"}.
	 */
	public int testSubscribe(final String[] topics, final PublishListener[] listeners)
	{
		final ArrayList<String> subTopics = new ArrayList<>();
		final ArrayList<PublishListener> lis = new ArrayList<>();
		for (int i = 0; i < topics.length; i++) {
			if (topics[i] != null && topics[i].startsWith(prefix)) {
				subTopics.add(topics[i].substring(prefix.length()));
				lis.add(listeners[i]);
				topics[i] = null;
			}
		}
		subscribe(subTopics.toArray(new String[0]), lis.toArray(new PublishListener[0]));
		return subTopics.size();
	}
	@Override
	public int getId() {
		return id;
	}
	public void resetId() {
		this.id = -1;
	}
	@Override
	public String toString() {
		return "ClientNameSpace["+id+", "+prefix+"]";
	}
}
