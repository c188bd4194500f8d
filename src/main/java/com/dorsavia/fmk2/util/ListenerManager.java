/*
 * Adapts SubscriptionManager to plain listeners. Each subscribe wraps the listener in a Sub that
 * shares the manager's snapshot provider. forEach hands the listener of each visited subscription
 * to the visitor. When a Sub fires its snapshot, it passes its own listener to that provider.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.event.EventQueue;

import java.util.function.Consumer;

/**
 * for easier handling Subscription lists and listener lists events attached to a SubscriptionManager 
 *
 * @param <L> listener interface
 */
public class ListenerManager<L extends SubscriberBase> extends SubscriptionManager<ListenerManager.Sub<L>> {

	private final Consumer<L> snapshotProvider;

	public ListenerManager(EventQueue queue, int capacity, Consumer<L> snapshotProvider) {
		// Sub<L>.class can't be written in Java, so the raw Sub.class is passed through the
		// private constructor and cast there.
		this(queue, (Class)Sub.class, capacity, snapshotProvider);
	}

	private ListenerManager(EventQueue queue, Class<?> clazz, int capacity, Consumer<L> snapshotProvider) {
		super(queue, (Class<Sub<L>>)clazz, capacity);
		this.snapshotProvider = snapshotProvider;
	}

	public Promise<Subscription> subscribe(L listener) {
		Sub<L> subscription = new Sub<>(this, listener, snapshotProvider);
		return subscribe(subscription);
	}
	
	public void forEach(Consumer<L> visitor) {
		visit( (s, __) -> visitor.accept(s.listener) , null);
	}

	public static class Sub<L extends SubscriberBase> extends AbstractSubscription<L, Sub<L>> {
		private final Consumer<L> snapshotProvider;
		
		public Sub(SubscriptionManager<? super Sub<L>> mgr, L listener, Consumer<L> snapshotProvider) {
			super(mgr, listener);
			this.snapshotProvider = snapshotProvider;
		}
		 
		@Override
		protected void fireSnapshot() {
			snapshotProvider.accept(listener);
		}

	}
}
