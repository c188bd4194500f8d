package com.dorsavia.time;

import java.time.Clock;

/** The canonical {@link com.dorsavia.util.TimeProvider} wrapping a UTC {@link java.time.Clock}.
 *
 */
public class SystemClockTimeProvider extends ClockTimeProvider {
	/**
	 * Shared instance returned by TimeProviders.system(). The public constructor still allows
	 * separate instances.
	 */
	public final static SystemClockTimeProvider singleton= new SystemClockTimeProvider();

	public SystemClockTimeProvider() {
		super(Clock.systemUTC());
	}
}
