/*
 * Executor that spreads Runnables over nbThreads workers through a Disruptor worker pool, with
 * each published task handled by one worker. execute claims and publishes a ring slot,
 * RunnableHandler runs the task and clears the slot, and dispose stops the pool.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasThreads;
import com.dorsavia.util.SimpleThreadFactory;
import com.dorsavia.util.ThreadUtils;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DExecutor implements Executor, HasThreads, Disposeable {

	private final RingBuffer<RunnableEvent> ringBuffer;
	private final ThreadPoolExecutor executor;
	private final Disruptor<RunnableEvent> disruptor; 
	
	public DExecutor(final String name, final int queueSize, final int nbThreads) {
		this(name, queueSize, nbThreads, new SimpleThreadFactory(name, true));
	}
	public DExecutor(final String name, final int queueSize, final int nbThreads, final ThreadFactory fac) {
		// A core size of nbThreads gives each worker its own thread, and the SynchronousQueue
		// holds no backlog.
		this(queueSize, new ThreadPoolExecutor(nbThreads, nbThreads+5, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue(), fac),
				nbThreads);
	}
	private DExecutor(final int queueSize, final ThreadPoolExecutor pool, final int nbThreads) {
		executor = pool;
		// queueSize is the ring size and must be a power of two. The wait strategy takes its
		// settings from properties.
		disruptor = new Disruptor<RunnableEvent>(RunnableEvent.FACTORY, queueSize, pool, ProducerType.MULTI, new ConfigurableSleepingWaitStrategy());
		disruptor.handleExceptionsWith(new LoggingExceptionHandler());	
		RunnableHandler[] handlers = new RunnableHandler[nbThreads];
		for(int i=0; i<handlers.length; i++){
			handlers[i]=new RunnableHandler();
		}
		// Each handler becomes a worker that takes the next unclaimed slot, so tasks may run
		// concurrently and out of order.
		disruptor.handleEventsWithWorkerPool(handlers);
		ringBuffer = disruptor.start();
	}
	
	@Override
	public void execute(final Runnable command) {
		final long seq = ringBuffer.next();
		final RunnableEvent event = ringBuffer.get(seq);
		event.runnable = command;
		ringBuffer.publish(seq);		
	}

	@Override
	public Thread[] getThreads() {
		return ThreadUtils.getThreads(executor);
	}

	@Override
	public void dispose() throws Exception {
		// executor.shutdown() only stops new tasks from being accepted. disruptor.shutdown() waits
		// for published tasks to be processed before halting the workers.
		executor.shutdown();
		disruptor.shutdown();
	}
}
