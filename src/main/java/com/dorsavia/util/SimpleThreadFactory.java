package com.dorsavia.util;

import java.util.Arrays;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates {@link Thread threads} with a given naming scheme, and keeps the
 * group of threads that have been created so far.
 */
public class SimpleThreadFactory implements ThreadFactory, HasThreads
{
    /**
     * Shared by all factories, so groups created with staticCounter get distinct names such as
     * "io-0", "io-1".
     */
    private static AtomicInteger scounter = new AtomicInteger();
    private final AtomicInteger counter = new AtomicInteger();

    private final String name;

    private final ThreadGroup group;

    private boolean daemon;


    /**
     * @see #SimpleThreadFactory(String, boolean)
     * @param name the name for the threads
     */
    public SimpleThreadFactory(String name)
    {
        this(name, true);
    }

    /**
     * create a factory for naming threads
     * @param name the name for the threads
     * @param staticCounter if true, a global counter will be used to name the thread group
     */
    public SimpleThreadFactory(String name, boolean staticCounter)
    {
        this.name = name;
        group = new ThreadGroup(staticCounter ? name + "-" + scounter.getAndIncrement() : name);
    }


    /**
     * Affects only threads created afterwards.
     */
    public SimpleThreadFactory setDaemon(boolean daemon)
    {
        this.daemon = daemon;
        return this;
    }


    @Override
	public Thread newThread(Runnable r)
    {
        Thread t = new Thread(group, r, name + "-" + counter.getAndIncrement());
        // When false, nothing is set, and the new thread inherits the daemon status of the thread
        // calling newThread.
        if (daemon) t.setDaemon(true);

        return t;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public Thread[] getThreads() {
    	// activeCount is only an estimate. Doubling leaves room for threads started meanwhile,
    	// since enumerate silently drops any that do not fit. copyOf trims to the count actually
    	// filled.
    	Thread[] threads = new Thread[group.activeCount() * 2];
    	int c = group.enumerate(threads);
    	return Arrays.copyOf(threads, c);
	}
}
