/*
 * Provides credit-based flow control. It requests a fixed number of credits on init, adds up the
 * consumed sizes, and requests them back in one batch once the total reaches a threshold. Static
 * factories pair it with the synchronous or the executor-based wrapper.
 */
package com.dorsavia.fmk2.util.stream;

import com.dorsavia.fmk2.util.CanImmutable;
import com.dorsavia.fmk2.util.HasSize;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;

import java.util.concurrent.Executor;
import java.util.function.Function;

public class SimpleStreamManager implements StreamManager {

	private final long initialCredits;
	private final long minRefillSize;
	private Subscription sub;
	/**
	 * Holds the credits consumed since the last request; it is updated without synchronization.
	 */
	private long count;

	public SimpleStreamManager(long initialCredits, long minRefillSize) {
		this.initialCredits = initialCredits;
		this.minRefillSize = minRefillSize;
	}

	@Override
	public void init(Subscription sub) {
		this.sub = sub;
		// sub stays null until this runs, so consumed must not be called before init.
		sub.request(initialCredits);
	}

	@Override
	public void consumed(long credits) {
		this.count += credits;
		// With minRefillSize 100, items of size 40, 40 and 30 bring count to 40, then 80, then
		// 110. At 110 it requests 110 credits and resets count to 0.
		if (count >= minRefillSize) {
			sub.request(count);
			count = 0;
		}
	}

	@Override
	public void stop() {
		// nothing to do
	}

	public static <E extends HasSize> Subscriber<E> wrap(Subscriber<E> lis, long initialCredits, long minRefillSize) {
		return new ManagedSubscriber<>(lis, new SimpleStreamManager(initialCredits, minRefillSize));
	}

	public static <E1 extends HasSize, E2> Subscriber<E1> wrapAsync(Subscriber<E2> lis, long initialCredits,
			long minRefillSize, Executor executor, Function<E1, E2> transformer) {
		return new AsyncSubscriber<>(lis, new SimpleStreamManager(initialCredits, minRefillSize), executor,
				transformer);
	}

	public static <E extends HasSize & CanImmutable<E>> Subscriber<E> wrapAsync(Subscriber<E> lis, long initialCredits,
			long minRefillSize, Executor executor) {
		// Passes each item's immutable() result to the executor instead of the caller's instance.
		return wrapAsync(lis, initialCredits, minRefillSize, executor, e -> e.immutable());
	}
}
