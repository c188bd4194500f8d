package com.dorsavia.util.concurrent.disruptor;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;
import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.WaitStrategy;

import java.util.concurrent.locks.LockSupport;

/**
 * <p>Variation of the {@link com.lmax.disruptor.SleepingWaitStrategy} that attempts to elegantly handle cases where it
 * is better to trade CPU utilization for latency: busy spinning rather that relaxing the thread.</p>
 *
 * <p>It is <b>not</b> intended as a direct drop-in replacement for {@link com.lmax.disruptor.SleepingWaitStrategy},
 * parameters in particular need to be tuned to perform properly.</p>
 */
public class ConfigurableSleepingWaitStrategy implements WaitStrategy {
	private final static Log log = Logging.deferred(ConfigurableSleepingWaitStrategy.class);
	public final static PropertyInfo RETRIES = PropertyInfo.PIB.integer("disruptor.strategy.retries").def("200");
	public final static PropertyInfo PARK_TIME = PropertyInfo.PIB.integer("disruptor.strategy.parkTime").def("1");
	
	private final int retries;
    private final int parkTime;
    private final int activeNumber;
    
	public ConfigurableSleepingWaitStrategy() {
		this(RETRIES.getInt(), PARK_TIME.getInt());
	}
	
    public ConfigurableSleepingWaitStrategy(int retries, int parkTime) {
        this.retries = retries;
        this.parkTime = parkTime;
        // With the default of 200, the first 100 waits spin, the next 100 yield, and each later
        // wait parks for parkTime ns.
        activeNumber = retries / 2;
        if (log.isDebugEnabled()) {
            log.debug("Using %s with retries=%d and parkTime=%d", getClass().getSimpleName(), retries, parkTime);
        }
    }

    @Override
    public long waitFor(long sequence, Sequence cursor, final Sequence dependentSequence, final SequenceBarrier barrier) throws AlertException, InterruptedException, TimeoutException {
        long availableSequence;
        // The counter restarts on every call, so each new wait spins first.
        int counter = retries;

        while ((availableSequence = dependentSequence.get()) < sequence) {
            counter = applyWaitMethod(barrier, counter);
        }

        return availableSequence;
    }

    /**
     * Waiters never block on a lock, so there is no one to signal. Parked threads wake when their
     * park time ends.
     */
    @Override
    public void signalAllWhenBlocking() {
    	// nothing to do
    }

    private int applyWaitMethod(final SequenceBarrier barrier, int counter) throws AlertException {
        // Checked on every iteration, so halting the barrier ends the wait with AlertException.
        barrier.checkAlert();

        if (counter > activeNumber) {
            --counter;
        } else if (counter > 0) {
            --counter;
            Thread.yield();
        } else {
        	LockSupport.parkNanos(parkTime);
        }

        return counter;
    }
}
