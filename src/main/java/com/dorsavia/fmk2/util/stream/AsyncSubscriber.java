/*
 * Wraps a subscriber so that each callback is handed to an executor, and reports to a
 * StreamManager after the wrapped subscriber has run. Items are measured and transformed on the
 * calling thread, and only the result moves to the executor.
 */
package com.dorsavia.fmk2.util.stream;

import com.dorsavia.fmk2.util.HasSize;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;

import java.util.concurrent.Executor;
import java.util.function.Function;

public class AsyncSubscriber<E1 extends HasSize, E2> implements Subscriber<E1> {

	private final Subscriber<E2> lis;
	private final StreamManager manager;
	private final Executor executor;
	private final Function<E1, E2> transformer;

	public AsyncSubscriber(Subscriber<E2> lis, StreamManager manager, Executor executor, Function<E1, E2> transformer) {
		this.lis = lis;
		this.manager = manager;
		this.executor = executor;
		this.transformer = transformer;
	}

	@Override
	public void onNext(final E1 e) {
		final long size = e.getSize();
		// The queued task captures only size and e2, never e, so the transformer decides what the
		// executor thread sees.
		final E2 e2 = transformer.apply(e);
		executor.execute(() -> {
			lis.onNext(e2);
			// Credits are given back only after the wrapped subscriber has handled the item, so a
			// slow subscriber delays refills.
			manager.consumed(size);
		});
	}

	@Override
	public void onSubscribe(Subscription sub) {
		executor.execute(() -> {
			lis.onSubscribe(sub);
			// The manager requests the initial credits, so this runs after the wrapped subscriber
			// has seen the subscription.
			manager.init(sub);
		});
	}

	@Override
	public void onCancelled(Subscription sub) {
		executor.execute(() -> {
			lis.onCancelled(sub);
			manager.stop();
		});
	}

	@Override
	public void onError(Subscription sub, Object source, Throwable t) {
		executor.execute(() -> {
			lis.onError(sub, source, t);
			manager.stop();
		});
	}
}
