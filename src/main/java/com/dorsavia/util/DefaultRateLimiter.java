/*
 * Limits work to at most nbOps operations per period by keeping the timestamps of the last nbOps
 * operations in a ring buffer. The slot at counter is the oldest and is the next one to be
 * overwritten. An operation becomes allowed again once the slot it would reuse is at least one
 * period old. Callers record operations with op, check with availableOps or remainingTime, or
 * block with sleep. Times and period are in the TimeHelper's unit, and changeRate builds a new
 * limiter that carries over the newest timestamps.
 */
package com.dorsavia.util;

import java.util.concurrent.TimeUnit;

/**
 * A Rate Limiter allows throttling rates: at most <code>nbOps</code>
 * operations are allowed per <code>period</code>.
 */
@Deprecated
public class DefaultRateLimiter implements RateLimiter {

	private final int nbOps;

	private final long period;

	private int counter;

	/**
	 * Ring buffer of operation times; reading from counter onward visits them oldest first.
	 */
	private final long[] time;

	private final TimeHelper timeHelper;

	/**
	 * 
	 * @param nbOps
	 *            the maximum number of operation which can be done in
	 *            <code>period</code>
	 * @param period
	 *            the time unit (millis)
	 */
	public DefaultRateLimiter(final int nbOps, final long period) {
		this(nbOps, period, TimeHelper.MILLISECONDS);
	}

	/**
	 * 
	 * @param nbOps
	 *            the maximum number of operation which can be done in
	 *            <code>period</code>
	 * @param period
	 *            the time unit
	 */
	public DefaultRateLimiter(final int nbOps, final long period,
			final TimeHelper timeHelper) {
		if (nbOps <= 0)
			throw new IllegalStateException(
					"nbOps (number of operations allowed per period) must be a strictly positive number, received "
							+ nbOps);
		if (period <= 0)
			throw new IllegalStateException(
					"period (throttling window length) must be a strictly positive number, received "
							+ period);
		this.nbOps = nbOps;
		this.period = period;
		this.timeHelper = timeHelper;
		this.time = new long[nbOps];
	}

	public void op() {
		time[counter % nbOps] = timeHelper.now();
		// After the write, the next slot becomes the oldest.
		counter = (counter + 1) % nbOps;
	}

	public void op(final int N) {
		// N cannot exceed nbOps because the buffer only remembers nbOps operations; all N slots
		// receive the same time.
		if (N < 0 || N > nbOps)
			throw new IllegalArgumentException(N + " not in [0, " + nbOps + "]");
		final long now = timeHelper.now();
		for (int i = 0; i < N; i++) {
			time[(counter + i) % nbOps] = now;
		}
		counter = (counter + N) % nbOps;
	}

	public int availableOps() {
		return availableOps(nbOps);
	}

	/**
	 * Walks from the oldest slot and counts timestamps at least one period old, stopping at the
	 * first recent one since later slots are newer. Example: nbOps 3, period 1000, now 5000, slots
	 * 3000, 4500, 4800 give 1.
	 */
	public int availableOps(final int max) {
		int available = 0;
		final int nbOps = Math.min(max, this.nbOps);
		final long now = timeHelper.now();
		for (int i = 0; i < nbOps; i++) {

			if (now - time[(counter + i) % this.nbOps] >= this.period) {
				available++;
			} else {
				break;
			}
		}
		return available;
	}

	/**
	 * Waits until N more operations fit: takes the latest of the N oldest timestamps, adds period,
	 * and parks for the remaining gap. Example: period 1000, oldest two at 4200 and 4500, now 5000
	 * parks 500.
	 */
	public void sleep(final int N) throws InterruptedException {
		if (N < 0 || N > nbOps)
			throw new IllegalArgumentException(N + " not in [0, " + nbOps + "]");
		long date = 0;
		for (int i = 0; i < N; i++) {
			final long tm = time[(counter + i) % nbOps];
			if (tm > date) {
				date = tm;
			}
		}
		date += period;
		long now = timeHelper.now();
		if (now < date) {
			park(date - now);
		}
	}
	
	protected void park(long timeout) throws InterruptedException {
		timeHelper.park(timeout);
	}

	public void sleep() throws InterruptedException {
		long delta = timeHelper.now() - time[counter % nbOps];
		// When delta equals period exactly this still parks for 1 unit.
		if (delta<=period) {
 		  park(Math.max(period - delta, 1));
		}
	}

	/**
	 * Copies the newest min(old, new nbOps) timestamps, oldest first, to the start of the new
	 * buffer and sets counter just past them. Example: old nbOps 4, counter 1, new nbOps 2 copies
	 * slots 3 and 0.
	 */
	public DefaultRateLimiter changeRate(final int nbOps, final long period) {
		final int capa = Math.min(this.nbOps, nbOps);
		final DefaultRateLimiter res = new DefaultRateLimiter(nbOps, period,timeHelper);
		for (int i = 0; i < capa; i++) {
			res.time[i] = time[(this.nbOps + counter - capa + i) % this.nbOps];
		}
		res.counter = capa;
		return res;
	}

	public long now() {
		return timeHelper.now();
	}
	
	
	/**
	 * Returns 0 once the oldest slot is a full period old; otherwise returns the wait converted
	 * from the TimeHelper's unit.
	 */
	public  long remainingTime(TimeUnit unit) {
		long delta = timeHelper.now() - time[counter % nbOps];
		if (delta < period) {
			return unit.convert(period - delta, timeHelper.getUnit());
		}
		return 0;
	}

	@Override
	public String toString() {
		// The period is always shown in milliseconds, whatever unit the TimeHelper uses.
		return nbOps + " ops/" + TimeHelper.MILLISECONDS.humanize(
				TimeUnit.MILLISECONDS.convert(period, timeHelper.getUnit()));
	}
}
