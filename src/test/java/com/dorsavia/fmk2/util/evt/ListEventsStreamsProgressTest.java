/*
 * Covers several fmk2 utilities. FireListEventsImpl is tested for per-type and catch-all
 * subscriptions with initial snapshots, and SimpleStreamManager.wrap for credit refills.
 * DefaultProgress is tested for step tracking, status text and listener updates, and JSONBuilder
 * for output and escaping. ListenerManager is tested for running subscription callbacks on its
 * event queue.
 */
package com.dorsavia.fmk2.util.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.fmk2.util.HasSize;
import com.dorsavia.fmk2.util.ListenerManager;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.json.JSONBuilder;
import com.dorsavia.fmk2.util.progress.ActiveStep;
import com.dorsavia.fmk2.util.progress.DefaultProgress;
import com.dorsavia.fmk2.util.stream.SimpleStreamManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListEventsStreamsProgressTest {

	@Test
	public void listEventsSnapshotsAndTypeFilter() {
		List<Object> data = new ArrayList<>(Arrays.asList("a", "b"));
		// The supplier gives the current list for String and null for other types. It feeds the
		// SNAPSHOT event sent to new subscribers, so Integer produces no snapshot.
		FireListEventsImpl f = new FireListEventsImpl(t -> t == String.class ? data : null);
		f.setTypes(String.class, Integer.class);
		List<String> got = new ArrayList<>(), all = new ArrayList<>();
		Subscriber<ListEvent<Object>> strings = e -> got.add(e.getType() + "" + e.elements());
		Subscriber<ListEvent<Object>> any = e -> all.add(e.getType() + "" + e.elements());
		Subscription s = f.subscribe(String.class, strings);
		f.subscribeAll(any);
		f.fireInsert(String.class, "c");
		f.fireDelete(Integer.class, 1);
		// The String subscriber sees only String events, while the catch-all one also gets the
		// Integer DELETE.
		assertEquals(Arrays.asList("SNAPSHOT[a, b]", "INSERT[c]"), got);
		assertEquals(Arrays.asList("SNAPSHOT[a, b]", "INSERT[c]", "DELETE[1]"), all);
		s.cancel();
		f.unsubscribe(any);
		assertEquals(0, f.getSubscriberCount());
		// Both subscribers are gone, so this event reaches no one and got keeps its two entries.
		f.fireUpdate(String.class, "x");
		assertEquals(2, got.size());
	}

	@Test
	public void creditsRefilledAsConsumed() {
		List<Long> requests = new ArrayList<>();
		List<Long> seen = new ArrayList<>();
		// Trace of wrap(consumer, 500, 100): the first request is 500. Sizes 40+40+30 reach 110,
		// which is at least 100, so 110 is requested. Then 99 alone stays below 100, and adding 1
		// makes 100, so 100 is requested.
		Subscriber<HasSize> sub = SimpleStreamManager.wrap(e -> seen.add(e.getSize()), 500, 100);
		sub.onSubscribe(new Subscription() {
			@Override
			public void request(long n) {
				requests.add(n);
			}

			@Override
			public void cancel() {
			}
		});
		for (long size : new long[] { 40, 40, 30, 99, 1 })
			sub.onNext(() -> size);
		assertEquals(Arrays.asList(40L, 40L, 30L, 99L, 1L), seen);
		assertEquals(Arrays.asList(500L, 110L, 100L), requests);
	}

	@Test
	public void progressSteps() throws Exception {
		// addSteps adds two steps and newStep a third, giving 3 in total. The status lists the
		// running step and then the pending ones in the order they were added.
		DefaultProgress p = new DefaultProgress("install");
		List<String> states = new ArrayList<>();
		p.addListener((pr, t) -> states.add(pr.getCompletedSteps() + "/" + pr.getTotalSteps()));
		p.addSteps("download", "unpack");
		ActiveStep check = p.newStep("check");
		p.begin("download");
		assertEquals("install 0/3\n  In progress: download\n  Next: unpack\n  Next: check", p.getStatus());
		// step(done, next) completes download and starts unpack in one call.
		p.step("download", "unpack");
		p.complete("unpack");
		check.start().done();
		assertEquals(3, p.getCompletedSteps());
		assertFalse(p.isComplete());
		PromiseImpl<String> pending = new PromiseImpl<>();
		// when adds a fourth step that completes once the promise resolves. It returns a promise
		// of the same value.
		Promise<String> w = p.when("wait", pending);
		assertEquals(4, p.getTotalSteps());
		pending.resolve("ok");
		assertEquals("ok", w.get(2000));
		assertEquals(4, p.getCompletedSteps());
		p.addError(new IllegalStateException("bad"), true);
		// After an error, the status reports the error count instead of the step list.
		assertEquals("1 errors", p.getStatus());
		p.complete();
		assertTrue(p.isComplete());
		// The listener is called on each change, and the last state it saw is all four steps done.
		assertEquals("4/4", states.get(states.size() - 1));
	}

	@Test
	public void jsonBuilder() {
		// Strings are escaped for quote and backslash. An Integer stays numeric, but a Long is
		// written as a quoted string. Once the top-level object is closed, any further add throws.
		JSONBuilder b = new JSONBuilder();
		b.startObject();
		b.add("s", "a\"b\\");
		b.add("n", (Object) null);
		b.add("i", (Object) 3);
		b.add("l", (Object) 5L);
		b.add("ok", true);
		b.startArray("arr");
		b.add(1);
		b.add("x");
		b.startObject();
		b.add("d", 1.5);
		b.endObject();
		b.startArray();
		b.add(2);
		b.endArray();
		b.endArray();
		assertTrue(b.endObject() == b);
		assertEquals("{\"s\":\"a\\\"b\\\\\",\"n\":null,\"i\":3,\"l\":\"5\",\"ok\":true,\"arr\":[1,\"x\",{\"d\":1.5},[2]]}", b.toString());
		try {
			b.add("late", 1);
			throw new AssertionError();
		} catch (RuntimeException e) {
			assertEquals("Must start an array or an object", e.getMessage());
		}
	}

	@Test
	public void listenerManagerOnItsQueue() throws Exception {
		EventQueue q = new EventQueueBuilder().name("listeners").lowLatency(true).get();
		try {
			List<String> got = Collections.synchronizedList(new ArrayList<>());
			// The callback sends "snapshot" to each new subscriber after its onSubscribe, and
			// subscribe returns a promise of the subscription.
			ListenerManager<Subscriber<String>> m = new ListenerManager<>(q, 4, l -> l.onNext("snapshot"));
			Subscriber<String> lis = new Subscriber<String>() {
				public void onNext(String s) { got.add(s); }
				public void onSubscribe(Subscription s) { got.add("subscribed"); }
				public void onCancelled(Subscription s) { got.add("cancelled"); }
			};
			Subscription sub = m.subscribe(lis).get(2000);
			// The manager's listeners and count are read on the queue's own thread through
			// invokeAndWait.
			q.invokeAndWait(() -> m.forEach(l -> l.onNext("event")));
			q.invokeAndWait(() -> assertEquals(1, m.getSubscriptionCount()));
			sub.cancel();
			q.invokeAndWait(() -> assertEquals(0, m.getSubscriptionCount()));
			// The expected order shows that the snapshot comes after onSubscribe and that cancel
			// reaches the listener as onCancelled.
			assertEquals(Arrays.asList("subscribed", "snapshot", "event", "cancelled"), got);
		} finally {
			q.dispose();
		}
	}
}
