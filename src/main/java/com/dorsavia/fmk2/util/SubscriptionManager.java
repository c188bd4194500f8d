/*
 * Keeps an ordered bag of subscriptions that is changed only inside tasks given to the queue's
 * testInvokeLater, each change paired with a callback on the subscription: onSubscribed after
 * adding, onCancelled or onError after removal. Reads through visit or getSubscriptionCount are
 * asserted to happen on the queue's dispatch thread.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.util.Bag;
import com.dorsavia.util.OrderedBag;

public class SubscriptionManager<Sub extends AbstractSubscription<?, ?>> {
	protected EventQueue queue;
	
	private final OrderedBag<Sub> subscriptions;
	
	public SubscriptionManager(EventQueue queue, Class<Sub> subscriptionClass, int subscriptionCountExpectedMax) {
		this.queue = queue;
		subscriptions = new OrderedBag<>(subscriptionClass, subscriptionCountExpectedMax);
	}
	
	/**
	 * The promise comes from sub itself and is returned without waiting for the queued task to
	 * run.
	 */
	public Promise<Subscription> subscribe(Sub sub) {
		queue.testInvokeLater(() -> {
			subscriptions.add(sub);
			sub.onSubscribed();
		});
		
		return sub.getPromise();
	}
	
	public void unsubscribe(Sub sub) {
		queue.testInvokeLater(() -> {
			subscriptions.remove(sub);
			sub.onCancelled();
		});
	}
	
	public void onError(Sub sub, Throwable t) {
		queue.testInvokeLater(() -> {
			subscriptions.remove(sub);
			sub.onError(t);
		});
	}
	
	public void visit(Bag.Acceptor<Sub> visitor, Object ctx) {
		assert queue.isDispatchThread();
		
		subscriptions.visit(visitor, ctx);
	}
	
	public int getSubscriptionCount() {
		assert queue.isDispatchThread();
		
		return subscriptions.size();
	}
	
	public void setQueue(EventQueue queue) {
		this.queue = queue;
	}
}
