/*
 * Runs submitted Runnables one at a time on a single consumer thread through a Disruptor ring
 * buffer. execute claims a slot and publishes the task, and ObjectHandler runs it. dispose
 * publishes KILL_SWITCH behind the pending tasks. When the handler reaches it, it calls
 * finishShutdown to halt the Disruptor and stop the executor thread.
 */
package com.dorsavia.util.concurrent.disruptor;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.SimpleThreadFactory;
import com.dorsavia.util.ThreadUtils;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An {@link com.dorsavia.event.EventQueue} implementation that uses the
 * <a href="https://github.com/LMAX-Exchange/disruptor">Disruptor library</a> to process {@code Runnable}s with very low
 * latency.
 */
public final class DEventQueue extends EventQueue {
	private final static Log log = Logging.deferred(DEventQueue.class);
	
	/**
	 * ObjectHandler compares each task against this marker by identity and never runs it. Its run
	 * throws only if something else calls it.
	 */
	final static Runnable KILL_SWITCH = new Runnable() {
		@Override
		public void run() {
			throw new DisposedException();
		}
	};
	
    private final Disruptor<ObjectEvent> disruptor;
	private final RingBuffer<ObjectEvent> ringBuffer;
	private final ThreadPoolExecutor executor;
	
	public DEventQueue(final String name, final int capacity) {
		this(name, capacity, new SimpleThreadFactory(name));
	}
	public DEventQueue(final String name, final int capacity, final ThreadFactory fac) {
		this(name, capacity, fac, false);
	}
	public DEventQueue(final String name, final int capacity, final ThreadFactory fac, final boolean daemon){
		this(name, capacity, fac, daemon, true);
	}
	public DEventQueue(final String name, int capacity, final ThreadFactory fac, final boolean daemon, final boolean lowLatency) {
		// enforceCapacity is applied here and again at 519 because the super call must come first.
		super(name, enforceCapacity(capacity), false, daemon);
		// The daemon flag takes effect only through a SimpleThreadFactory; any other factory
		// decides daemon status itself.
		if(fac instanceof SimpleThreadFactory && daemon){
			SimpleThreadFactory stf = (SimpleThreadFactory)fac;
			stf.setDaemon(true);
		}
		capacity = enforceCapacity(capacity);
		// A single handler needs only one thread, and the SynchronousQueue holds no backlog of
		// tasks.
		executor = ThreadUtils.singleThread(name, new SynchronousQueue<Runnable>(), fac);
		
		// Without low latency, the strategy gets retries 1 and parkTime 10,000,000 ns. Its active
		// count is then 0, so it yields once and afterwards parks about 10 ms per check.
		final ConfigurableSleepingWaitStrategy waitStrategy = 
				lowLatency ? new ConfigurableSleepingWaitStrategy() :
				             new ConfigurableSleepingWaitStrategy(1, 10000000);
		// MULTI lets several threads call execute at the same time.
		disruptor = new Disruptor<ObjectEvent>(ObjectEvent.FACTORY, capacity, executor, ProducerType.MULTI, waitStrategy);
		disruptor.handleExceptionsWith(new LoggingExceptionHandler());
		disruptor.handleEventsWith(new ObjectHandler(this));
		ringBuffer = disruptor.start();
		// Read after start(), which has already handed the event processor to executor. threads
		// and thread are inherited fields.
		threads=ThreadUtils.getThreads(executor);
		thread = threads.length > 0 ? threads[0] : null;
	}
    private static int enforceCapacity(int capacity){
    	// Disruptor buffer sizes must be powers of two, so the unbounded marker becomes 2^19 =
    	// 524288 slots. Other values pass unchanged and must already be powers of two.
    	if(capacity==Integer.MAX_VALUE)
    		capacity = (int) Math.pow(2, 19);
    	return capacity;		
    }
    
    @Override
    public void clear() {
    	log.warn("clear() not implemented in "+getClass().getName());
    }
    @Override
    public int remainingCapacity() {
    	return (int)ringBuffer.remainingCapacity();
    }
    
	@Override
	public void start() {
		// the ring buffer is already started in the constructor;
		// overridden so that EventQueue.start() is not called
	}
	
	@Override
	public void dispose() {
		// Tasks published earlier run before the marker, so shutdown follows them. dispose(hard)
		// behaves the same way.
		invokeLater(KILL_SWITCH);
	}
	
	@Override
	public void dispose(final boolean hard) {
		dispose();
	}
	
	@Override
	protected BlockingQueue<Runnable> createBlockingQueue(int capacity){
		// Returns null because the ring buffer takes the place of a blocking queue.
		return null;
	}
	
	@Override
	public void execute(final Runnable r) {
		// next() claims a slot, waiting while the ring is full. Slot objects are reused, so only
		// runnable is set before publish.
		final long seq = ringBuffer.next();
		final ObjectEvent e = ringBuffer.get(seq);
		e.runnable = r;
		ringBuffer.publish(seq);
	}

	@Override
	public int size() {
		// Counts published slots that have not yet been consumed.
		return ringBuffer.getBufferSize() - (int)ringBuffer.remainingCapacity();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	
	@Override
	public String getDebugString() {
		return "???";
	}

	/**
	 * Called on the consumer thread by ObjectHandler. halt stops the processor, and shutdown lets
	 * the executor thread end.
	 */
	public void finishShutdown() {
		disposed =true;
		disruptor.halt();
		executor.shutdown();
	}
}
