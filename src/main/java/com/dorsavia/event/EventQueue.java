/*
 * Runs posted tasks on one dispatch thread that blocks in take() and calls each task directly, or
 * through the runnable wrapper when one was set before the thread was created. The backing queue
 * is a LinkedBlockingQueue of the given capacity unless a configured class name selects another
 * BlockingQueue built by reflection. execute first tries a non-blocking offer, then waits up to
 * five minutes for space. Both dispatch loops survive task failures and exit only on a
 * DisposedException or interrupt that arrives after dispose. restart can start a fresh thread once
 * the old one has died.
 */
package com.dorsavia.event;

import com.dorsavia.SysPI;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.HasThreads;
import com.dorsavia.util.ReflectUtils;

import java.util.EventObject;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Simple event queue */
public class EventQueue
	extends AbstractEventQueue
	implements IEventQueue, Executor, HasThreads, Disposeable
{
	private static final Log log = Logging.deferred(EventQueue.class);

	/**
	 * Integer.MAX_VALUE makes the default queue effectively unbounded.
	 */
	private static final int DEFAULT_QUEUE_CAPACITY = Integer.MAX_VALUE;

	private final BlockingQueue<Runnable> queue;

	protected Thread thread;
	/**
	 * Null until start, which rebuilds it around the new thread.
	 */
	protected Thread[] threads;

	protected final boolean daemon;

	public EventQueue() {
		this("EventQueue", DEFAULT_QUEUE_CAPACITY);
	}

	public EventQueue(String name) {
		this(name, DEFAULT_QUEUE_CAPACITY);
	}

	public EventQueue(String name, int capacity) {
		this(name, capacity, true);
	}

	/**
	 * Passing start=false lets a caller set a runnable wrapper or priority inputs before the
	 * thread exists.
	 */
	protected EventQueue(String name, int capacity, boolean start) {
		this(name, capacity, start, false);
	}

	public EventQueue(String name, int capacity, boolean start, boolean daemon) {
		super(name);
		this.daemon = daemon;
		// createBlockingQueue runs inside the constructor, before subclass field initializers have
		// run.
		queue = createBlockingQueue(capacity);
		if (start)
			start();
	}

	@Override
	protected Queue<Runnable> getQueue() {
		return queue;
	}

	public void clear() {
		queue.clear();
	}

	public int remainingCapacity() {
		return queue.remainingCapacity();
	}

	@Override
	public void start() {
		// The choice between the plain loop and the wrapping loop is fixed here, when the thread
		// is created.
		thread = createDispatchThread();
		thread.setName(name);
		if (daemon)
			thread.setDaemon(true);
		threads = new Thread[] { thread };
		thread.start();
	}

	protected BlockingQueue<Runnable> createBlockingQueue(int capacity) {
		String cname = SysPI.ICAPI_BLOCKING_QUEUE_IMPL.getString();
		// With no configured class name, the default bounded LinkedBlockingQueue is used.
		if (cname==null) {
			return new LinkedBlockingQueue<Runnable>(capacity);
		}
		// The named class must have a constructor taking a single int, which receives the
		// capacity.
		return (BlockingQueue<Runnable>) ReflectUtils.construct2(cname, int.class, capacity);
	}

	@Override
	public void execute(Runnable r) {
		// The fast path never blocks. Only a full queue falls back to a timed wait.
		if (!queue.offer(r))
			executeOrWait(r);
	}

	private void executeOrWait(Runnable r) {
		try {
			// The caller blocks for up to five minutes while the queue is full. A timeout or an
			// interrupt surfaces as IllegalStateException.
			if (!queue.offer(r, 5, TimeUnit.MINUTES))
				throw new IllegalStateException("Couldn't post to event queue: " + r);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts a runnable to the event queue */
	@Deprecated
	public void postObject(Object r) throws InterruptedException {
		// The argument must be a Runnable, or the cast throws ClassCastException.
		execute((Runnable) r);
	}

	/** Posts a runnable to the event queue. All exceptions caught are rethrown as runtime exceptions */
	@Deprecated
	public void postObject2(Object r) {
		try {
			postObject(r);
		} catch (Throwable e) {
			// Every throwable, checked or not, leaves as a runtime exception.
			throw ExceptionUtils.asRuntime(e);
		}
	}

	@Deprecated
	public void postEvent(EventObject event) throws InterruptedException {
		// The event object must itself implement Runnable.
		postObject(event);
	}

	@Deprecated
	public void postEvent2(EventObject event) {
		postObject2(event);
	}

	@Deprecated
	public void testPostEvent(EventObject event) throws InterruptedException {
		// Same inline-or-post rule as testInvokeLater, applied to a Runnable event.
		if (isDispatchThread())
			((Runnable) event).run();
		else
			execute((Runnable) event);
	}

	@Deprecated
	public void testPostEvent2(EventObject event) {
		if (isDispatchThread())
			((Runnable) event).run();
		else
			postObject2(event);
	}

	@Override
	public Thread getDispatchThread() {
		return thread;
	}

	@Override
	public boolean isDispatchThread() {
		return thread==Thread.currentThread();
	}

	protected Thread createDispatchThread() {
		if (runnableWrapper == null)
			return new DispatchThread();
		else
			return new DispatchThreadWrapper();
	}

	private class DispatchThread extends Thread {
		@Override
		public void run() {
			BlockingQueue<Runnable> queue = EventQueue.this.queue;
			while (true) {
				try {
					while (true) {
						// take blocks while the queue is empty. An interrupt here raises
						// InterruptedException.
						Runnable obj = queue.take();
						obj.run();
					}
				} catch (DisposedException e) {
					// Before dispose, a DisposedException is just a failing task. After dispose,
					// control falls through to the exit below.
					if (!disposed) {
						log.error("Error while dispatching event:" + e, e);
						continue;
					}
				} catch (InterruptedException ie) {
					// Interrupts are ignored unless the queue has been disposed.
					if (!disposed)
						continue;
				} catch (Throwable ex) {
					log.error("Error while dispatching event:" + ex, ex);
					continue;
				}
				// This point is reached only from the disposed branches, because every other catch
				// continues the loop.
				log.info("Thread exiting: " + thread.getName());
				break;
			}
		}
	}

	private class DispatchThreadWrapper extends Thread {
		@Override
		public void run() {
			BlockingQueue<Runnable> queue = EventQueue.this.queue;
			while (true) {
				try {
					while (true) {
						Runnable obj = queue.take();
						// The wrapper field is read for every task, so replacing one non-null
						// wrapper with another affects the next task.
						runnableWrapper.run(obj);
					}
				} catch (DisposedException e) {
					if (!disposed) {
						log.error("Error while dispatching event:" + e, e);
						continue;
					}
				} catch (InterruptedException ie) {
					if (!disposed)
						continue;
				} catch (Throwable ex) {
					log.error("Error while dispatching event:" + ex, ex);
					continue;
				}
				log.info("Thread exiting: " + thread.getName());
				break;
			}
		}
	}

	public void setThreadPriority(int prio) {
		// Requires start to have run, since thread is null before that.
		thread.setPriority(prio);
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public int size() {
		return queue.size();
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public String getDebugString() {
		return queue.toString();
	}

	public synchronized void restart() {
		// A new thread is started only when there is none or the old one has exited. Clearing
		// disposed first keeps the new loop from exiting on its first DisposedException or
		// interrupt.
		if (thread == null || !thread.isAlive()) {
			disposed = false;
			start();
		}
	}

	public static Thread getThread(Executor queue) {
		// Returns null for any executor that is not an EventQueue.
		return queue instanceof EventQueue ?
				((EventQueue) queue).getDispatchThread() : null;
	}

	@Override
	public Thread[] getThreads() {
		return threads;
	}

    /**
     * Exposed as a managed counter attribute reporting the current queue size.
     */
    @ManagedAttribute(description="The number of tasks/events in the queue", kind="counter")
    public int getIMCQueueSize() {
    	return size();
    }

}
