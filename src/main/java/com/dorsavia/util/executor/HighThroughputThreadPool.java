/*
 * Runs submitted tasks on a fixed set of worker threads that poll a bounded multi-producer,
 * multi-consumer queue instead of blocking on it. start creates the threads from the factory, each
 * running this object's run loop, and all of them share the started flag. When the queue is empty,
 * a worker parks for waitNanos before polling again. Tasks submitted before start wait in the
 * queue until the workers begin, and dispose clears the flag and interrupts the workers.
 */
package com.dorsavia.util.executor;

import com.dorsavia.event.QueueBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasThreads;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public class HighThroughputThreadPool
	implements Executor, Disposeable, Runnable, HasThreads {

	private static final Log log = Logging.get( HighThroughputThreadPool.class );
	/**
	 * The default is 500,000 ns (0.5 ms), overridable with the system property named after this
	 * class plus ".nanos".
	 */
	public static final long DEFAULT_NANOS = Long.getLong(HighThroughputThreadPool.class.getName()+".nanos", 500*1000);

	private final String name;
	private final int nbThreads;
	private final ThreadFactory factory;
	private final AtomicBoolean started = new AtomicBoolean();
	private final Queue<Runnable> queue;
	private long waitNanos = DEFAULT_NANOS;
	private Thread[] threads;

	public HighThroughputThreadPool(String name, int queueSize, int nbThreads, ThreadFactory factory) {
		this.name = name;
		this.nbThreads = nbThreads;
		this.factory = factory;
		this.queue = new QueueBuilder<Runnable>()
			.multipleProducers(true)
			.multipleConsumers(true)
			.capacity(queueSize)
			.get();
	}

	public void setWaitNanos(long waitNanos) {
		this.waitNanos = waitNanos;
	}

	public void start() {
		// compareAndSet lets only the first call create threads; later calls do nothing.
		if( this.started.compareAndSet(false, true) ) {
			Thread[] threads = new Thread[nbThreads];
			this.threads = threads;
			for( int i = 0; i < threads.length; ++i ) {
				threads[i] = factory.newThread(this);
				threads[i].start();
			}
		}
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
	 */
	@Override
	public void execute(Runnable command) {
		// While the queue is full, the caller keeps retrying with a tiny park and logs a warning
		// on each failed attempt, so execute can block indefinitely.
		while( !queue.offer(command) ) {
			log.warn("Could not post runnable, retrying later");
			LockSupport.parkNanos(1);
		}
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.Disposeable#dispose()
	 */
	@Override
	public void dispose() throws Exception {
		// Workers exit once they see the cleared flag; the interrupt makes a parked worker return
		// from parkNanos early, and join waits at most 100 ms per thread.
		started.lazySet(false);
		if( this.threads == null ) {
			return;
		}
		for( Thread t : this.threads ) {
			t.interrupt();
			t.join(100);
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		while( started.get() ) {
			Runnable runnable = queue.poll();
			if( runnable != null ) {
				try {
					runnable.run();
				} catch( Exception e ) {
					log.error(e);
				}
			} else {
				// A longer wait lowers idle CPU use but delays pickup of new tasks by up to that
				// many nanoseconds.
				LockSupport.parkNanos(this.waitNanos);
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.dorsavia.util.HasThreads#getThreads()
	 */
	@Override
	public Thread[] getThreads() {
		return this.threads;
	}
}
