/*
 * Stops time until a caller moves it with setInstant or setNanoTime. An AtomicReference holds the
 * instant, so a change made on one thread is seen by readers on another.
 */
package com.dorsavia.time;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Simple implemenation of a controlled {@link Clock}
 *
 */
public class ControlledClock extends Clock {
	private final AtomicReference<Instant> instant;
	private final ZoneId zone;

	public ControlledClock(Instant fixedInstant, ZoneId zone) {
		this.instant= new AtomicReference<>(fixedInstant);
		this.zone= zone;
	}

	public void setInstant(Instant newInstant) {
		instant.set(newInstant);
	}

	public void setNanoTime(long newEpochNanos) {
		long seconds= newEpochNanos/1_000_000_000L;
		// For -1,500,000,000 ns this passes -1 s with -500,000,000 ns, which ofEpochSecond
		// normalizes to -2 s plus 500,000,000 ns.
		setInstant(Instant.ofEpochSecond(seconds, newEpochNanos-seconds*1_000_000_000L));
	}

	@Override
	public ZoneId getZone() {
		return zone;
	}

	@Override
	public Clock withZone(ZoneId zone) {
		if (zone.equals(this.zone)) {
			return this;
		}
		// The copy starts from the current instant but has its own reference, so later sets on
		// either clock do not affect the other.
		return new ControlledClock(instant.get(), zone);
	}

	@Override
	public long millis() {
		return instant.get().toEpochMilli();
	}

	@Override
	public Instant instant() {
		return instant.get();
	}

	@Override
	public String toString() {
		return "ControlledClock[" + instant.get() + ',' + zone + ']';
	}
}
