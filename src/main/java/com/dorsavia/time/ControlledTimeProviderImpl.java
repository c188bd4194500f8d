package com.dorsavia.time;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.DisposedException;

import java.time.Instant;
import java.time.ZoneId;

/** Controlled time provider backed by a {@link ControlledClock}. Time only moves when it is set or elapsed;
 * sleeping threads are woken up on each change.
*/
public class ControlledTimeProviderImpl extends ClockTimeProvider implements ControlledTimeProvider, Disposeable {
	private static final Log log= Logging.get(ControlledTimeProviderImpl.class);

	private final ControlledClock controlledClock;
	{
		// Runs after super(...), so getClock already returns the ControlledClock the constructor
		// passed in.
		controlledClock= (ControlledClock) getClock();
	}

	/** The initial time is the current system time. */
	public ControlledTimeProviderImpl() {
		// Starts at the current system time with only millisecond precision.
		super(new ControlledClock(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault()));
		if (log.isDebugEnabled()) {
			log.debug("initialized with initial timeNanos=%d", currentTimeNanos());
		}
	}

	@Override
	public long currentTimeMillis() {
		// Derived from nanos, so millis and nanos always agree on the controlled instant.
		return currentTimeNanos()/1_000_000;
	}

	@Override
	public synchronized void sleepNanos(long timeNanos) throws InterruptedException {
		long time= currentTimeNanos();
		final long stop= time+timeNanos;
		while (time < stop) {
			checkNotDisposed();
			wait();
			time= currentTimeNanos();
		}
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new DisposedException();
		}
	}

	@Override
	public synchronized void elapseNanos(long delta) {
		checkNotDisposed();
		if (log.isDebugEnabled()) {
			log.debug("elapseNanos=%d", delta);
		}
		// setTimeNanos re-enters the same lock and already notifies.
		setTimeNanos(currentTimeNanos()+delta);
		notifyAll();
	}

	@Override
	public synchronized void setTimeNanos(long time) {
		checkNotDisposed();
		if (log.isDebugEnabled()) {
			log.debug("setTimeNanos=%d", time);
		}
		controlledClock.setNanoTime(time);
		notifyAll();
	}

	@Override
	public synchronized void dispose() throws Exception {
		// Set before notifyAll, so woken sleepers throw in checkNotDisposed instead of waiting
		// again.
		disposed= true;
		notifyAll();
	}

	/** True once this time provider has been disposed. */
	private volatile boolean disposed;

	@Override
	public long nanoTime() { return currentTimeNanos(); }
}
