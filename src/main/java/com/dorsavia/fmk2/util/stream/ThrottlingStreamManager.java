/*
 * Provides credit-based flow control that also limits how often credits are requested again.
 * Consumed sizes add up, and once they reach refillSize a fixed batch of refillSize is requested,
 * but only if minRefillPeriod has passed since the last request. Otherwise a timer shared by all
 * instances schedules a delayed refill. Timer firings are moved onto the executor before they
 * touch state. The task field marks the single pending refill, so a cancelled or replaced task
 * does nothing when it fires.
 */
package com.dorsavia.fmk2.util.stream;

import com.dorsavia.fmk2.util.CanImmutable;
import com.dorsavia.fmk2.util.HasSize;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Task;
import com.dorsavia.timer.Timer;

import java.util.concurrent.Executor;
import java.util.function.Function;

public class ThrottlingStreamManager implements StreamManager {

	private static final Log log = Logging.get(ThrottlingStreamManager.class);
	private static final Timer timer = new Timer("ThrottlingStreamManager");

	private final Executor executor;
	private final long initialCredits;
	private final long refillSize;
	private final long minRefillPeriod;
	private Subscription sub;
	/**
	 * count can exceed refillSize because each refill subtracts only refillSize.
	 */
	private long count;
	private long lastRefillTime;
	private Task task;

	public ThrottlingStreamManager(Executor executor, long initialCredits, long refillSize, long minRefillPeriod) {
		this.executor = executor;
		this.refillSize = refillSize;
		this.initialCredits = initialCredits;
		this.minRefillPeriod = minRefillPeriod;
	}

	@Override
	public void init(Subscription sub) {
		this.sub = sub;
		if (log.isDebugEnabled()) {
			log.debug("Initializing %s with %d credits", sub, initialCredits);
		}
		sub.request(initialCredits);
		lastRefillTime = System.currentTimeMillis();
	}

	@Override
	public void consumed(long credits) {
		if (log.isDebugEnabled()) {
			log.debug("Consumed %d credits for %s", credits, sub);
		}
		this.count += credits;
		if (count >= refillSize) {
			long currentTime = System.currentTimeMillis();
			// Example: with minRefillPeriod 1000 and lastRefillTime 5000, reaching the threshold
			// at 5400 schedules a refill in 600 ms. Reaching it at 6100 refills at once and
			// cancels any pending task.
			if (currentTime > lastRefillTime + minRefillPeriod) {
				if (task != null) {
					task.cancel();
					task = null;
				}
				refill(currentTime);
			} else if (task == null) {
				schedule(lastRefillTime + minRefillPeriod - currentTime);
			}
		}
	}

	private void schedule(long waitTime) {
		this.task = new RefillTask();
		timer.scheduleIn(waitTime, task);
	}

	private void refill(long currentTime) {
		if (log.isDebugEnabled()) {
			log.debug("Refill %s with %d credits", sub, refillSize);
		}
		sub.request(refillSize);
		count -= refillSize;
		lastRefillTime = currentTime;
		// When more than one batch is still owed, one more refill is scheduled a full period
		// later. For example, count 250 with refillSize 100 drops to 150 and schedules another
		// refill; that refill leaves 50, which waits for more consumption.
		if (count > refillSize) {
			schedule(minRefillPeriod);
		}
	}

	@Override
	public void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private class RefillTask extends Task {

		@Override
		public void run() {
			// Moves the refill off the timer thread onto the executor; wrapAsync uses that same
			// executor for delivery.
			executor.execute(this::tryRefill);
		}

		private void tryRefill() {
			// Skips the refill if stop or an immediate refill has cleared or replaced task since
			// this task was scheduled.
			if (task == this) {
				task = null;
				refill(System.currentTimeMillis());
			}
		}
	}

	public static <E extends HasSize> Subscriber<E> wrap(Subscriber<E> lis, Executor executor, long initialCredits,
			long refillSize, long minRefillPeriod) {
		return new ManagedSubscriber<>(lis,
				new ThrottlingStreamManager(executor, initialCredits, refillSize, minRefillPeriod));
	}

	public static <E1 extends HasSize, E2> Subscriber<E1> wrapAsync(Subscriber<E2> lis, Executor executor,
			long initialCredits, long refillSize, long minRefillPeriod, Function<E1, E2> transformer) {
		return new AsyncSubscriber<>(lis, new ThrottlingStreamManager(executor, initialCredits, refillSize,
				minRefillPeriod), executor, transformer);
	}

	public static <E extends HasSize & CanImmutable<E>> Subscriber<E> wrapAsync(Subscriber<E> lis, Executor executor,
			long initialCredits, long refillSize, long minRefillPeriod) {
		return wrapAsync(lis, executor, initialCredits, refillSize, minRefillPeriod, e -> e.immutable());
	}
}
