/*
 * MonitorManager calls its extractors on an LLTimer and publishes the indicators through a Sink.
 * The first test checks that each message carries only the changed values and that an extractor
 * stops being called once it throws. The second checks that DummyIndicatorCache sends values again
 * after a failed flush.
 */
package com.dorsavia.fmk2.util.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsavia.fmk2.util.monitor.extractor.DummyIndicatorCache;
import com.dorsavia.fmk2.util.monitor.extractor.ThreadsExtractor;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.TimerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MonitorManagerTest {

	@Test
	public void publishesOnlyChangesAndDropsFailingExtractors() throws Exception {
		LLTimer timer = new TimerBuilder().name("monitor-test").precision(5).get();
		MonitorManager m = new MonitorManager(timer);
		List<String> msgs = new ArrayList<>();
		CountDownLatch four = new CountDownLatch(4);
		StringBuilder cur = new StringBuilder();
		// The sink builds each message in cur. flush stores the finished text and counts down the
		// latch that waits for four messages.
		m.setSink(new Sink() {
			public void startMessage() { cur.setLength(0); }
			public void flush() { synchronized (msgs) { msgs.add(cur.toString()); } four.countDown(); }
			public void addLong(String n, long v) { cur.append(n).append("=L").append(v).append(' '); }
			public void addInt(String n, int v) { cur.append(n).append("=I").append(v).append(' '); }
			public void addDouble(String n, double v) { cur.append(n).append("=D").append(v).append(' '); }
			public void addString(String n, String v) { cur.append(n).append("=S").append(v).append(' '); }
			public void addBoolean(String n, Boolean v) { cur.append(n).append("=B").append(v).append(' '); }
		});
		AtomicInteger calls = new AtomicInteger();
		// Trace: call 1 sends load 10.0 and count 1. Call 2 changes only count. Call 3 moves load
		// to 10.05 but is expected to publish only count=L3. Call 4 adds state "up" and count 4.
		// Call 6 throws.
		m.addExtractor(c -> {
			int n = calls.incrementAndGet();
			if (n == 6)
				throw new IllegalStateException("broken");
			c.updateDouble("load", n < 3 ? 10.0 : 10.05);
			c.updateLong("count", n);
			c.update("state", n >= 4 ? "up" : null);
		});
		m.addExtractor(new ThreadsExtractor());
		try {
			m.startPublishing(20);
			assertTrue(four.await(5, TimeUnit.SECONDS));
			// Waits for the sixth call and then 100 ms more. calls must still be 6, so the
			// extractor was not called again after it threw.
			for (int i = 0; i < 500 && calls.get() < 6; i++)
				Thread.sleep(10);
			Thread.sleep(100);
			synchronized (msgs) {
				assertTrue(msgs.get(0), msgs.get(0).matches("(?=.*load=D10\\.0 )(?=.*count=L1 )(?=.*threadCount=L\\d+ ).*"));
				// The threadCount indicator is removed before comparing, because the thread count
				// may or may not change between polls.
				assertEquals("count=L2 ", msgs.get(1).replaceAll("threadCount=L\\d+ ", ""));
				assertEquals("count=L3 ", msgs.get(2).replaceAll("threadCount=L\\d+ ", ""));
				assertTrue(msgs.get(3), msgs.get(3).contains("state=Sup ") && msgs.get(3).contains("count=L4 "));
			}
			assertEquals(6, calls.get());
		} finally {
			m.dispose();
			timer.dispose();
		}
	}

	@Test
	public void valuesOfAFailedFlushAreSentAgain() throws Exception {
		DummyIndicatorCache cache = new DummyIndicatorCache();
		List<String> sent = new ArrayList<>();
		AtomicInteger flushes = new AtomicInteger();
		Sink sink = new Sink() {
			public void startMessage() { sent.clear(); }
			public void flush() throws Exception { if (flushes.incrementAndGet() == 1) throw new Exception("transport down"); }
			public void addLong(String n, long v) { sent.add(n + "=" + v); }
			public void addInt(String n, int v) { sent.add(n + "=" + v); }
			public void addDouble(String n, double v) { sent.add(n + "=" + v); }
			public void addString(String n, String v) { sent.add(n + "=" + v); }
			public void addBoolean(String n, Boolean v) { sent.add(n + "=" + v); }
		};
		// The first flush throws. The second must send count=7 again, and since startMessage
		// clears sent, it holds only that message.
		cache.updateLong("count", 7);
		cache.flushChanges(sink);
		cache.flushChanges(sink);
		assertEquals(2, flushes.get());
		assertEquals("[count=7]", sent.toString());
	}
}
