/*
 * The tests drive a low-level timer from a controlled time provider, check pause, resume and
 * cancel on Delayer and LLLimiter, and check that shared timers are cached per context and that
 * BasicTimer fires ids in due-time order.
 */
package com.dorsavia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorsavia.time.ControlledTimeProviderImpl;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.timer.ll.TimerBuilder;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimersTest {

	@Test
	public void llTimerFollowsItsTimeProvider() throws Exception {
		ControlledTimeProviderImpl clock = new ControlledTimeProviderImpl();
		LLTimer timer = new TimerBuilder().name("controlled").precision(10).provider(clock).get();
		try {
			assertSame(clock, timer.getTimeProvider());
			CountDownLatch once = new CountDownLatch(1);
			AtomicInteger periodic = new AtomicInteger();
			// Had this task run, it would add 1000, so a final count of 3 shows that the cancelled
			// task never ran.
			Task cancelled = timer.scheduleIn(() -> periodic.addAndGet(1000), 500);
			timer.scheduleIn(once::countDown, 1000);
			timer.schedulePeriodic(periodic::incrementAndGet, 300);
			cancelled.cancel();
			assertTrue(cancelled.isCancelled());
			// 99 steps of 10 ms reach 990 ms, short of the 1000 ms task. Three more reach 1020 ms,
			// which fires it; the 300 ms periodic task has fired at 300, 600 and 900.
			for (int i = 0; i < 99; i++)
				step(clock, 10);
			assertEquals(1, once.getCount());
			for (int i = 0; i < 3; i++)
				step(clock, 10);
			assertTrue(once.await(2, TimeUnit.SECONDS));
			assertEquals(3, periodic.get());
		} finally {
			timer.dispose();
			clock.dispose();
		}
		// Checked after both the timer and its clock are disposed.
		assertTrue(timer.isProperlyDisposed());
	}

	/**
	 * Advances the controlled clock, then sleeps 2 ms of real time so the timer thread can process
	 * the tasks now due.
	 */
	private static void step(ControlledTimeProviderImpl clock, long ms) throws InterruptedException {
		clock.elapseNanos(TimeUnit.MILLISECONDS.toNanos(ms));
		Thread.sleep(2);
	}

	@Test
	public void delayerRunsAfterPauseAndCancel() throws Exception {
		Timer timer = new Timer("delayer");
		try {
			Semaphore runs = new Semaphore(0);
			Delayer d = new Delayer(timer, runs::release);
			// A pause and a resume straight after the request still let it run.
			d.invokeWithDelay(50);
			d.pause();
			d.resume();
			assertTrue(runs.tryAcquire(2, TimeUnit.SECONDS));
			d.pause();
			// The request is made while paused and runs once resumed.
			d.invokeWithDelay(50);
			d.resume();
			assertTrue(runs.tryAcquire(2, TimeUnit.SECONDS));
			d.invokeWithDelay(50);
			// The cancel drops the pending 50 ms request; the 100 ms request made after it must
			// still run.
			d.cancel();
			d.invokeWithDelay(100);
			assertTrue(runs.tryAcquire(2, TimeUnit.SECONDS));
		} finally {
			timer.dispose();
		}
	}

	@Test
	public void limiterRunsAgainAfterCancel() throws Exception {
		Timer timer = new Timer("limiter");
		try {
			Semaphore runs = new Semaphore(0);
			LLLimiter limiter = new LLLimiter(timer, runs::release);
			limiter.invoke(1000);
			// The cancel clears the pending 1000 ms call, so the 20 ms invoke runs well within the
			// 2 s wait.
			limiter.cancel();
			limiter.invoke(20);
			assertTrue(runs.tryAcquire(2, TimeUnit.SECONDS));
		} finally {
			timer.dispose();
		}
	}

	@Test
	public void sharedTimersPerContextAndBasicTimer() throws Exception {
		DefaultAppContext ctx = new DefaultAppContext("timers");
		BasicTimer basic = null;
		try {
			// Shared timers are cached per context, name and precision: the same arguments return
			// the same instance, and a different precision returns another.
			LLTimer a = SharedTimer.get(ctx, "shared", 20);
			assertSame(a, SharedTimer.get(ctx, "shared", 20));
			assertNotSame(a, SharedTimer.get(ctx, "shared", 50));
			CountDownLatch ran = new CountDownLatch(1);
			a.scheduleIn(ran::countDown, 30);
			assertTrue(ran.await(2, TimeUnit.SECONDS));

			List<Long> fired = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch two = new CountDownLatch(2);
			// The callback receives an id array with a count n, and only the first n entries are
			// valid.
			basic = new BasicTimer(20, 8, (ids, n) -> {
				for (int i = 0; i < n; i++) {
					fired.add(ids[i]);
					two.countDown();
				}
			});
			// Id 7 is scheduled first but is due later than id 3, so firing follows due time: 3,
			// then 7.
			basic.scheduleIn(7, 100);
			basic.scheduleIn(3, 10);
			assertTrue(two.await(2, TimeUnit.SECONDS));
			assertEquals(3L, (long) fired.get(0));
			assertEquals(7L, (long) fired.get(1));
		} finally {
			if (basic != null)
				basic.dispose();
			ctx.dispose();
		}
	}
}
