/*
 * The tests check that a single-shot lag detector logs exactly once, with a stack trace, when the
 * time between arm and disarm exceeds its threshold, and not at all when disarmed in time. They
 * also check that the disruptor queue runs tasks on one thread in order, that executors use their
 * configured threads, and how duration parsing and thread-local date formats behave, including
 * frozen formats.
 */
package com.dorsavia.util;

import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.TimerBuilder;
import com.dorsavia.util.concurrent.disruptor.DEventQueue;
import com.dorsavia.util.concurrent.disruptor.DExecutor;
import com.dorsavia.util.executor.HighThroughputThreadPool;
import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;

import static org.junit.Assert.*;

/** Single-shot lag detection, the disruptor queue and executors, and time parsing/formatting helpers. */
public class ConcurrencyAndTimeTest {

    /**
     * A logger that records each message as "level message" in a thread-safe list. Listener
     * subscription does nothing.
     */
    static class Captured extends AbstractLogger {
        final List<String> lines = new CopyOnWriteArrayList<>();

        Captured() {
            super("captured", 7);
        }

        @Override
        protected void writeMsg(int level, Object msg, Throwable t) {
            lines.add(level + " " + msg);
        }

        @Override
        public void subscribe(com.dorsavia.logging.LogListener l) {
        }

        @Override
        public void unsubscribe(com.dorsavia.logging.LogListener l) {
        }
    }

    @Test
    public void singleShotLagDetector() throws Exception {
        LLTimer timer = new TimerBuilder().name("lagtest").precision(10).get();
        try {
            Captured log = new Captured();
            SingleShotLagDetector d = new SingleShotLagDetector(50, false, "Slow step", timer);
            d.setLogger(log);
            d.setAdditionalMessage("(extra)");
            // The 300 ms sleep exceeds the 50 ms threshold, so the timer fires once and logs at
            // level 4 with the armed thread's stack, which includes this test method. getNanos
            // measures from arm to disarm, so it is at least 300 ms.
            d.armTimer();
            Thread.sleep(300);
            d.disarmTimer();
            assertTrue(d.wasLagDetected());
            assertTrue(d.getNanos() >= 300_000_000L);
            assertEquals(1, log.lines.size());
            String msg = log.lines.get(0);
            assertTrue(msg, msg.startsWith("4 Slow step after 50ms. Logging stack trace for information purposes. (extra)"));
            assertTrue(msg, msg.contains("ConcurrencyAndTimeTest.singleShotLagDetector"));

            SingleShotLagDetector quick = new SingleShotLagDetector(500, true, "never", timer);
            quick.setLogger(log);
            quick.armTimer();
            // Disarmed long before the 500 ms threshold. The 600 ms sleep afterwards confirms that
            // nothing fires late, so the log still holds one line.
            quick.disarmTimer();
            Thread.sleep(600);
            assertFalse(quick.wasLagDetected());
            assertEquals(1, log.lines.size());
        } finally {
            timer.dispose();
        }
    }

    /**
     * Submits n tasks that record their thread name and, when order is given, their index. It
     * waits up to 10 s for all of them and returns the set of distinct thread names.
     */
    private static Set<String> runAll(Executor ex, int n, List<Integer> order) throws InterruptedException {
        Set<String> threads = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            int k = i;
            ex.execute(() -> {
                threads.add(Thread.currentThread().getName());
                if (order != null)
                    order.add(k);
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return threads;
    }

    @Test
    public void queuesAndExecutors() throws Exception {
        DEventQueue q = new DEventQueue("dq-test", 16);
        q.start();
        try {
            List<Integer> order = new CopyOnWriteArrayList<>();
            // A single thread runs all 500 tasks in submission order.
            assertEquals(1, runAll(q, 500, order).size());
            for (int i = 0; i < 500; i++)
                assertEquals(i, order.get(i).intValue());
        } finally {
            q.dispose();
        }

        // Built with 3 threads; the assertion below only requires that at least one thread ran
        // tasks.
        DExecutor dx = new DExecutor("dx-test", 64, 3);
        try {
            assertEquals(3, dx.getThreads().length);
            assertFalse(runAll(dx, 300, null).isEmpty());
        } finally {
            dx.dispose();
        }

        // The factory gives every worker the same name, so the set of names must be exactly that
        // one.
        HighThroughputThreadPool pool = new HighThroughputThreadPool("htp-test", 256, 2, r -> new Thread(r, "htp-worker"));
        pool.start();
        try {
            assertEquals(2, pool.getThreads().length);
            assertEquals(Set.of("htp-worker"), runAll(pool, 200, null));
        } finally {
            pool.dispose();
        }
    }

    @Test
    public void timeHelpers() throws Exception {
        assertEquals(90, TimeHelper.MINUTES.parse("1h30m"));
        assertEquals(5, TimeHelper.SECONDS.parse("5000"));
        // 1s500ms gives 1,500,000,000 ns.
        assertEquals(1_500_000_000L, TimeHelper.NANOSECONDS.parse("1s500ms"));
        // A trailing number without a unit, as in "5m3", is rejected, although a bare number alone
        // is accepted.
        for (String bad : new String[]{"1h 30m", "10x", "5m3"}) {
            try {
                TimeHelper.MILLISECONDS.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals("1d1h1m1s", TimeHelper.SECONDS.humanize(90061));
        assertEquals("0", TimeHelper.SECONDS.humanize(0));

        // Freezing makes the format reject later time-zone changes.
        TLDateFormat f = new TLDateFormat("yyyy-MM-dd HH:mm", "UTC").freeze();
        assertEquals("2023-11-14 22:13", f.format(1_700_000_000_000L));
        // Parsing keeps only minutes, so the result is 20,000 ms earlier than the instant that was
        // formatted.
        assertEquals(1_699_999_980_000L, f.parse("2023-11-14 22:13").getTime());
        try {
            f.setTimeZone(TimeZone.getTimeZone("CET"));
            fail();
        } catch (IllegalStateException expected) {
        }
        // The clone is not frozen, so its zone can change while the frozen original keeps UTC, as
        // the next two lines show.
        TLDateFormat cet = f.clone().timezone(TimeZone.getTimeZone("CET"));
        assertEquals("2023-11-14 23:13", cet.format(1_700_000_000_000L));
        assertEquals("2023-11-14 22:13", f.format(1_700_000_000_000L));
    }
}
