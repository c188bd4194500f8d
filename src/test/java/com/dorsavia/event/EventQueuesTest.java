/*
 * Checks the event queue implementations built by EventQueueBuilder. For each named preferred
 * implementation it checks the resulting class and runs the same checks: invokeLater tasks run in
 * submission order, a nested invokeAndWait on the dispatch thread is refused, a task's exception
 * reaches the caller, and an execute task has run before sync returns. It then checks which class
 * the builder options produce, that a lag detector fires only while the queue is blocked, and that
 * disposing a DEventQueue ends its dispatch thread.
 */
package com.dorsavia.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.TimerBuilder;
import com.dorsavia.util.concurrent.disruptor.DEventQueue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class EventQueuesTest {

	@Test
	public void everyImplementationRunsInOrderAndInvokesAndWaits() throws Exception {
		// Each pair holds the value passed to preferredQueueImplementation and the simple class
		// name the builder is expected to return for it.
		String[][] impls = { { "LEGACY_EVENT_QUEUE", "EventQueue" }, { "DEFAULT_POLLING", "DefaultPollingEventQueue" },
				{ "JCT_POLLING", "JCTPollingEventQueue" }, { "D_EVENT_QUEUE", "DEventQueue" } };
		for (String[] impl : impls) {
			IEventQueue q = new EventQueueBuilder().name("q-" + impl[0]).capacity(1024).preferredQueueImplementation(impl[0]).get();
			try {
				assertEquals(impl[1], q.getClass().getSimpleName());
				List<Integer> order = Collections.synchronizedList(new ArrayList<>());
				for (int i = 0; i < 200; i++) {
					int n = i;
					q.invokeLater(() -> order.add(n));
				}
				AtomicReference<Object> inside = new AtomicReference<>();
				// The nested call runs on the dispatch thread, so it must fail. The failure is
				// caught and recorded rather than asserted inside the task, and the result is
				// checked once the outer call returns.
				q.invokeAndWait(() -> {
					try {
						q.invokeAndWait(() -> { });
						inside.set("no exception");
					} catch (Exception e) {
						inside.set(q.isDispatchThread() + ":" + e.getMessage());
					}
				});
				// The expected text "true:..." proves two things: the inner call ran on the
				// dispatch thread, and it was rejected with that exact message.
				assertEquals(impl[0], "true:invokeAndWait() called from dispatch thread", inside.get());
				// No extra wait is needed here: the 200 invokeLater tasks were queued before the
				// outer invokeAndWait, so a FIFO queue has run them all by the time it returns.
				assertEquals(200, order.size());
				for (int i = 0; i < 200; i++)
					assertEquals(i, (int) order.get(i));
				IllegalStateException boom = new IllegalStateException("boom");
				try {
					// The thrown exception is expected to come back wrapped, with the same
					// instance as the InvocationTargetException cause.
					q.invokeAndWait(() -> { throw boom; });
					fail();
				} catch (InvocationTargetException e) {
					assertSame(boom, e.getCause());
				}
				CountDownLatch later = new CountDownLatch(1);
				q.execute(later::countDown);
				// The latch is read with no wait, so sync must not return before the earlier
				// execute task has run.
				q.sync();
				assertEquals(0, later.getCount());
			} finally {
				q.dispose();
			}
		}
		// Both lowLatency and extendEventQueue are expected to give the legacy EventQueue class.
		// With no option set, the builder is expected to pick the JCT polling queue.
		EventQueue low = new EventQueueBuilder().name("low").lowLatency(true).get();
		EventQueue ext = new EventQueueBuilder().name("ext").extendEventQueue(true).get();
		IEventQueue dflt = new EventQueueBuilder().name("dflt").get();
		try {
			assertEquals(EventQueue.class, low.getClass());
			assertEquals(EventQueue.class, ext.getClass());
			assertEquals("JCTPollingEventQueue", dflt.getClass().getSimpleName());
		} finally {
			low.dispose();
			ext.dispose();
			dflt.dispose();
		}
	}

	@Test
	public void lagDetectorReportsABlockedQueue() throws Exception {
		IEventQueue q = new EventQueueBuilder().name("lagged").lowLatency(true).get();
		LLTimer timer = new TimerBuilder().name("lag-test").precision(10).get();
		try {
			IEventQueueLagDetector d = new IEventQueueLagDetector(q, 300, 20, timer);
			CountDownLatch lag = new CountDownLatch(1);
			d.setTimeoutCallback(lag::countDown);
			d.start();
			// While the queue is idle the timeout callback must not fire, so after this sleep the
			// latch is still at 1.
			Thread.sleep(400);
			assertEquals(1, lag.getCount());
			CountDownLatch release = new CountDownLatch(1);
			// This task blocks the dispatch thread for up to 5 seconds, and the detector is then
			// expected to report within 2 seconds.
			q.execute(() -> {
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			});
			assertTrue(lag.await(2, TimeUnit.SECONDS));
			// Freeing the blocked task before stop and dispose keeps dispose from waiting out the
			// 5-second await.
			release.countDown();
			d.stop();
		} finally {
			timer.dispose();
			q.dispose();
		}
	}

	@Test
	public void disposedDisruptorQueueEndsItsThread() throws Exception {
		DEventQueue q = new DEventQueue("dq-dispose", 16);
		// The thread is taken before dispose so it can still be joined afterwards.
		Thread t = q.getDispatchThread();
		q.dispose();
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
