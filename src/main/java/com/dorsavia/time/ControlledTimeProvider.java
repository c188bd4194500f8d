package com.dorsavia.time;

import com.dorsavia.util.TimeProvider;

import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

/** Interface for a simple clock which only goes forward if you call elapseNanos(long) (or similar) or setTimeNanos(long).
 * Convenience methods for common TimeUnits are provided as default methods.
*/
public interface ControlledTimeProvider extends TimeProvider {
	void setTimeNanos(long timeNanos);
	/**
	 * Milliseconds, so 1_500 becomes 1_500_000_000 ns.
	 */
	default void setTime(long time) { setTimeNanos(time*1_000_000); }
	default void setTime(ZonedDateTime zdt) {
		setTimeNanos(TimeUnit.NANOSECONDS.convert(zdt.toEpochSecond(), TimeUnit.SECONDS)+zdt.getNano());
	}
	void elapseNanos(long deltaNanos);
	default void elapse(long duration, TimeUnit unit) {
		final long delta= TimeUnit.NANOSECONDS.convert(duration, unit);
		elapseNanos(delta);
	}
	default void elapse(long millis) { elapse(millis, TimeUnit.MILLISECONDS); }
	@Override
	default long nanoTime() { return currentTimeNanos(); }
}
