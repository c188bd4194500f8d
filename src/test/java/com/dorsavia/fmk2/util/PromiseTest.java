/*
 * Exercises Promise chaining and MultiPromise aggregation. The first test runs a chain that mixes
 * an async step on an executor, composition, a side action and a combination. It then checks that
 * a checked exception thrown by a task is kept unchanged as the cause and reaches fail,
 * exceptionally and when. The second test covers waiting for all inputs, REQUIRE_ONE mode, and
 * Promise.stream.
 */
package com.dorsavia.fmk2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;

public class PromiseTest {

	@Test
	public void chainWithThrowingTypes() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			StringBuilder trace = new StringBuilder();
			// Trace: 20, then +1 on the executor gives 21, then *2 gives 42, thenDo appends "do;",
			// and combining with "x" as s + i gives "x42".
			Promise<String> p = Promise.<Integer>apply(() -> 20)
					.thenApplyAsync(i -> i + 1, ex)
					.thenCompose(i -> Promise.resolvedPromise(i * 2))
					.thenDo(() -> trace.append("do;"))
					.thenCombine(Promise.resolvedPromise("x"), (i, s) -> s + i);
			assertEquals("x42", p.get(2000));
			assertEquals("do;", trace.toString());

			// a checked exception thrown in a lambda rejects the chain with that very exception
			IOException io = new IOException("boom");
			AtomicReference<Throwable> seen = new AtomicReference<>();
			// The task is rejected, so thenApply is skipped and fail receives the original
			// IOException.
			Promise<String> bad = Promise.ofTask(() -> { throw io; }).thenApply(v -> "never").fail(seen::set);
			try {
				bad.get(2000);
				fail();
			} catch (ExecutionException e) {
				assertSame(io, e.getCause());
			}
			assertSame(io, seen.get());
			assertTrue(bad.isRejected());
			// exceptionally turns the rejected promise into a resolved one carrying the
			// replacement value.
			assertEquals("fallback", bad.exceptionally(t -> "fallback").get(2000));
			AtomicReference<Object> both = new AtomicReference<>();
			// For a resolved promise, when gets the value and a null throwable, which gives
			// "v/null".
			Promise.resolvedPromise("v").when((v, t) -> both.set(v + "/" + t)).get(2000);
			assertEquals("v/null", both.get());
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void multiPromiseModes() throws Exception {
		PromiseImpl<String> slow = new PromiseImpl<>();
		// The combined promise stays pending until every input resolves, and the array keeps the
		// order of the arguments.
		Promise<Object[]> all = MultiPromise.when(Promise.resolvedPromise("a"), slow);
		assertTrue(all.isPending());
		slow.resolve("b");
		assertArrayEquals(new Object[] { "a", "b" }, all.get(2000));

		// In REQUIRE_ONE mode one success is enough, and a rejected input leaves null in its slot.
		// The error callback is set to a no-op to take the rejection.
		MultiPromise ignore = new MultiPromise(MultiPromise.Mode.REQUIRE_ONE);
		ignore.setErrorCallback(t -> { });
		ignore.add(Promise.resolvedPromise(1), Promise.rejectedPromise("no"));
		assertArrayEquals(new Object[] { 1, null }, ignore.onReady().get(2000));

		MultiPromise none = new MultiPromise(MultiPromise.Mode.REQUIRE_ONE);
		none.setErrorCallback(t -> { });
		// With no successful input the ready promise is rejected. Adding to it once it has settled
		// is expected to throw IllegalStateException.
		none.add(Promise.rejectedPromise("no"));
		assertTrue(none.onReady().isRejected());
		try {
			none.add(Promise.resolvedPromise(2));
			fail();
		} catch (IllegalStateException expected) {
		}
		// Promise.stream resolves to a stream of the values in argument order.
		assertEquals("1,2", Promise.stream(Promise.resolvedPromise(1), Promise.resolvedPromise(2)).get(2000)
				.map(String::valueOf).collect(Collectors.joining(",")));
	}
}
