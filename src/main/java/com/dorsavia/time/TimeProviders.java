package com.dorsavia.time;

import com.dorsavia.util.TimeProvider;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Utilies for creating various {@link TimeProvider} instances.
 *
 */
public final class TimeProviders {
	private TimeProviders() { }

	/** Create a non-controlled time provider based on system time with an offset.
	@param offset Offset from current system time.
	@param offsetUnit Unit in which offset is expressed.
	@return New time provider.
	*/
	public static TimeProvider systemWithOffset(long offset, TimeUnit offsetUnit) {
		// The offset is truncated to milliseconds, so 1500 microseconds becomes 1 ms. The zone
		// affects only zone-based queries, not the instant.
		return new ClockTimeProvider(Clock.offset(Clock.systemDefaultZone(), Duration.ofMillis(offsetUnit.toMillis(offset))));
	}

	/** Return default system provider.
	@return System time provider.
	*/
	public static TimeProvider system() {
		// Returns the shared UTC instance, never a new one.
		return SystemClockTimeProvider.singleton;
	}
}
