/*
 * Speeds up the passage of time relative to a fixed base instant. The time that has passed on the
 * delegate since base is multiplied by the factor. With base at T, the delegate at T+10s and
 * factor 2, instant() returns T+20s. Times before base move backward by the same factor. The zone
 * comes from the delegate.
 */
package com.dorsavia.time;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

/**
 * An artificially accelerated clock
 *
 */
public final class AcceleratedClock extends Clock {

	private final Clock delegate;
	private final Instant base;
	private final long baseEpochNanos;
	private final double accelerationFactor;

	/**
	 * @param base first instant to return
	 * @param accelerationFactor a positive floating
	 */
	public AcceleratedClock(Clock delegate, Instant base, double accelerationFactor) {
		if (accelerationFactor <= 0.0) {
			throw new IllegalArgumentException("accelerationFactor must be strictly positive");
		}
		this.delegate= delegate;
		this.base= base;
		this.baseEpochNanos = getEpochNanos(base);
		this.accelerationFactor = accelerationFactor;
	}

	@Override
	public ZoneId getZone() {
		return delegate.getZone();
	}
	@Override
	public Clock withZone(ZoneId zone) {
		return new AcceleratedClock(delegate.withZone(zone), base, accelerationFactor);
	}
	@Override
	public Instant instant() {
		Instant nonAcceleratedTime = delegate.instant();
		// Works in epoch nanoseconds held in a long, which covers only roughly the years 1677 to
		// 2262.
		long nanoTime = baseEpochNanos + (long) ((getEpochNanos(nonAcceleratedTime) - baseEpochNanos) * accelerationFactor);
		// Instant.ofEpochSecond normalizes a negative nano remainder, so instants before 1970
		// still come out right.
		return Instant.ofEpochSecond(nanoTime / 1_000_000_000L, nanoTime % 1_000_000_000L);
	}

	private long getEpochNanos(Instant i) {
		return i.getEpochSecond() * 1_000_000_000L + i.getNano();
	}

	@Override
	public String toString() {
		return String.format("Accelerated %s * %s from %s", accelerationFactor, delegate, base);
	}
}
