package com.dorsavia.time;

import com.dorsavia.util.TimeProvider;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.locks.LockSupport;

/**
 * Wrap a {@link java.time.Clock} as a {@link com.dorsavia.util.TimeProvider}.
 * This time provider is not controllable.
 */
public class ClockTimeProvider implements TimeProvider {

	private final Clock clock;

	public ClockTimeProvider(final Clock clock) {
		this.clock= clock;
	}

	@Override
	public long currentTimeMillis() {
		return clock.millis();
	}

	@Override
	public long currentTimeNanos() {
		return toEpochNano(clock.instant());
	}

	/**
	 * Epoch nanoseconds in a long; this overflows for instants beyond about the year 2262.
	 */
	public static long toEpochNano(Instant instant) {
		return instant.getEpochSecond()*1_000_000_000L+instant.getNano();
	}

	@Override
	public void sleepNanos(long timeNanos) throws InterruptedException {
		parkNanos(timeNanos);
	}

	/**
	 * parkNanos may return early, and does not throw InterruptedException when interrupted, so
	 * the remainder is parked again and the interrupt is checked after each park.
	 */
	public static void parkNanos(long timeNanos) throws InterruptedException {
		final long deadline= System.nanoTime()+timeNanos;
		long remaining= timeNanos;
		while (remaining > 0) {
			LockSupport.parkNanos(remaining);
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			remaining= deadline-System.nanoTime();
		}
	}

	@Override
	public long nanoTime() {
		// Taken from the system, not the wrapped clock, so it advances even when the clock does
		// not.
		return System.nanoTime();
	}

	public Clock getClock() {
		return clock;
	}

	@Override
	public String toString() {
		return "ClockTimeProvider[" + clock + ']';
	}
}
