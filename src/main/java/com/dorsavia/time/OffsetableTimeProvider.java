package com.dorsavia.time;

import com.dorsavia.PI;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ParseDuration;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;

/** A time provider that adds an offset, read from the system property time.offset, to the default
 * time provider of {@link SharedTimeProvider#DEFAULT_PROVIDER_FACTORY}.
 * Default offset: 24h.
 *
 */
public class OffsetableTimeProvider implements TimeProvider {
	private static final Log log= Logging.get(OffsetableTimeProvider.class);
	private static final PI OFFSET= new PI("time.offset", "24h");

	private final TimeProvider delegate;
	private final long offset;

	public OffsetableTimeProvider() throws Exception {
		log.info("Using TimeProvider "+OffsetableTimeProvider.class.getName());
		// An optional leading '+' or '-' sets the sign. An empty value fails at charAt(0). The
		// parsed value is treated as milliseconds by every method below.
		final String rawOffset= OFFSET.getString(System.getProperties());
		if (rawOffset.charAt(0)=='-') {
			offset= -ParseDuration.parseDuration(rawOffset.substring(1));
		} else if (rawOffset.charAt(0)=='+') {
			offset= ParseDuration.parseDuration(rawOffset.substring(1));
		} else {
			offset= ParseDuration.parseDuration(rawOffset);
		}
		delegate= createDelegateProvider();
	}

	/** Create the delegate TimeProvider.
	@return Re: delegate TimeProvider
	@exception Exception Re: Failure to create the delegate provider.
	*/
	private TimeProvider createDelegateProvider() throws Exception {
		return SharedTimeProvider.DEFAULT_PROVIDER_FACTORY.createDefaultTimeProvider();
	}

	@Override public long currentTimeMillis() { return delegate.currentTimeMillis()+offset; }
	@Override public long currentTimeNanos() { return delegate.currentTimeNanos()+offset*1_000_000; }
	/**
	 * Sleeps are durations, so no offset applies.
	 */
	@Override public void sleepNanos(long timeNanos) throws InterruptedException { delegate.sleepNanos(timeNanos); }
	/**
	 * Shifted like the wall-clock values; differences between two readings are unaffected.
	 */
	@Override public long nanoTime() { return delegate.nanoTime()+offset*1_000_000; }
}
