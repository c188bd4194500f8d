/*
 * Wraps a subscriber and reports to a StreamManager on the calling thread. After each callback is
 * forwarded, the manager is initialized with the subscription, credited with the item's size, or
 * stopped.
 */
package com.dorsavia.fmk2.util.stream;

import com.dorsavia.fmk2.util.HasSize;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;

public class ManagedSubscriber<E extends HasSize> implements Subscriber<E> {
	
	private final Subscriber<E> lis;
	private final StreamManager manager;

	public ManagedSubscriber(Subscriber<E> lis, StreamManager manager) {
		this.lis = lis;
		this.manager = manager;
	}

	@Override
	public void onNext(E e) {
		// The size is read before the item is handed on, so the credit reflects the item as it was
		// received.
		final long size = e.getSize();
		lis.onNext(e);
		manager.consumed(size);
	}

	@Override
	public void onSubscribe(Subscription sub) {
		lis.onSubscribe(sub);
		manager.init(sub);
	}

	@Override
	public void onCancelled(Subscription sub) {
		lis.onCancelled(sub);
		manager.stop();
	}

	@Override
	public void onError(Subscription sub, Object source, Throwable t) {
		lis.onError(sub, source, t);
		manager.stop();
	}
}
