package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.executor.HighThroughputThreadPool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread-related utility methods.
 * 
 */
public class ThreadUtils {

	private static final Thread[] NO_THREADS = new Thread[0];

	private final static Log log = Logging.deferred(ThreadUtils.class);

	/**
	 * Read once at class initialization; later changes to the property are ignored.
	 */
	private static boolean allowDisruptor = Boolean.getBoolean("allowDisruptor");

	/**
	 * Computed on the first call to hasDisruptor and cached afterwards.
	 */
	private static Boolean hasDisruptor = null;

	/**
	 * Get all the threads inside the given executor
	 */
	public static Thread[] getThreads(Executor e) {
		// Threads are looked up on the executor first, then on its thread factory. Otherwise a
		// warning is logged and an empty array is returned.
		if (e instanceof HasThreads)
			return ((HasThreads) e).getThreads();

		if (e instanceof ThreadPoolExecutor) {
			ThreadFactory fac = ((ThreadPoolExecutor) e).getThreadFactory();
			if (fac instanceof HasThreads)
				return ((HasThreads) fac).getThreads();
		}

		log.warn("Don't know how to get threads of " + e);
		return NO_THREADS;
	}

	/**
	 * Create a new thread pool (similar to
	 * {@link java.util.concurrent.Executors}).
	 */
	public static ThreadPoolExecutor newThreadPool(
			String name,
			int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
			TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		return new ThreadPoolExecutor(
				corePoolSize,
				maximumPoolSize,
				keepAliveTime,
				unit,
				workQueue,
				new SimpleThreadFactory(name));
	}

	/**
	 * Create a single-threaded executor backed by the given queue.
	 */
	public static ThreadPoolExecutor singleThread(
			String name,
			BlockingQueue<Runnable> queue,
			ThreadFactory fac) {
		// Core and maximum are both 1, so the zero keep-alive never removes the thread.
		return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, queue, fac);
	}

	/**
	 * Create a thread pool that is optimized for tasks with a low latency.
	 */
	public static Executor newLowLatencyThreadPool(String name, int queueSize, int nbThreads) {
		return newLowLatencyThreadPool(name, queueSize, nbThreads, new SimpleThreadFactory(name));
	}

	/**
	 * Create a thread pool that is optimized for tasks with a low latency.
	 */
	public static Executor newLowLatencyThreadPool(
			String name,
			int queueSize,
			int nbThreads,
			ThreadFactory fac) {
		// ThreadPoolExecutor adds threads beyond nbThreads only when the queue is full. At most 5
		// extra threads run, and each is removed after one idle minute. queueSize must be at least
		// 1, or ArrayBlockingQueue throws.
		return newThreadPool(
				name,
				nbThreads,
				nbThreads + 5,
				1,
				TimeUnit.MINUTES,
				new ArrayBlockingQueue<Runnable>(queueSize));
	}

	/**
	 * Create a thread pool optimized for high-throughput messages.
	 */
	public static Executor newHighThroughputThreadPool(String name, int queueSize, int nbThreads) {
		return newHighThroughputThreadPool(name, queueSize, nbThreads, new SimpleThreadFactory(name));
	}

	/**
	 * Create a thread pool optimized for high-throughput messages.
	 */
	public static Executor newHighThroughputThreadPool(
			String name,
			int queueSize,
			int nbThreads,
			ThreadFactory factory) {
		HighThroughputThreadPool pool =
				new HighThroughputThreadPool(name, queueSize, nbThreads, factory);
		// The pool is started before it is returned, so callers can submit at once.
		pool.start();
		return pool;
	}

	/**
	 * Is the LMAX disruptor library available in the class path?
	 */
	public static boolean hasDisruptor() {
		if (hasDisruptor == null) {
			try {
				Class.forName("com.lmax.disruptor.dsl.Disruptor");

				// The class being present is not enough: true also requires -DallowDisruptor=true.
				hasDisruptor = allowDisruptor;
				if (allowDisruptor) {
					log.info("LMAX Disruptor is available");
				} else {
					log.info("LMAX Disruptor is available, but not activated: use -DallowDisruptor=true to activate.");
				}
			} catch (ClassNotFoundException e) {
				log.info("LMAX Disruptor is not available in classpath.");
				hasDisruptor = false;
			}
		}
		return hasDisruptor;
	}
}
