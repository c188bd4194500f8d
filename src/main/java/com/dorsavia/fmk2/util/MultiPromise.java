package com.dorsavia.fmk2.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class MultiPromise { 
	public enum Mode {
		IGNORE_FAILURES,		// ignore failures, succeed once all promises have completed, even if all have failed.
		REQUIRE_ALL,			// succeed and reject as soon as the first error occurred, do not wait for other promises.
		REQUIRE_ONE,			// succeed if at least one promise succeeded, once all promises have finished. fail otherwise.
		REQUIRE_ONE_IMMEDIATE,	// succeed as soon as the first promise succeeded.
	}
	
	private static final Mode DEFAULT_MODE = Mode.REQUIRE_ALL;
	
	private final Vector<Promise<?>> promises = new Vector<>(); // Vector for thread-safety;
	private final Mode mode;
	private Consumer<Throwable> errorCallback = Throwable::printStackTrace; // let us print the stacktrace so we see what went wrong
	private final AtomicReference<PromiseImpl<Object[]>> readyPromiseRef = new AtomicReference<>(null);

	public MultiPromise() {
		this(DEFAULT_MODE);
	}

	/**
	 * @param ignoreFailures if true, the promise returned on {@link #onReady()} will always success regardless of returning data. Otherwise, failures will be propagated. 
	 */
	public MultiPromise(boolean ignoreFailures) {
		// The boolean form maps only to IGNORE_FAILURES or REQUIRE_ALL.
		this.mode = ignoreFailures ? Mode.IGNORE_FAILURES : Mode.REQUIRE_ALL;
	}
	
	public MultiPromise(Mode mode) {
		this.mode = mode;
	}

	public void addAll(MultiPromise other) {
		add(other.getPromises().stream());
	}

	public void add(Promise<?> ... promisesToAdd) {
		add(Stream.of(promisesToAdd));
	}

	public void add(Stream<Promise<?>> promisesToAdd) {
		// The ready promise is built from the list as it is at that moment, so later additions
		// would never be awaited.
		if (readyPromiseRef.get() != null) {
			throw new IllegalStateException("can't add promises because onReady() has already been invoked");
		}
		promisesToAdd.forEach(promises::add);
	}
	
	public void setErrorCallback(Consumer<Throwable> cb) {
		this.errorCallback = cb;
	}

	/** Returns a promise that gets resolved once all promises managed by this MultiPromise
	 * have been resolved or failed or when the first promise has been resolved (depends on the mode, see {@link #MultiPromise(Mode)}).
	 * 
	 * Repeated calls return the same promise. Once this method has been called the first time addition of new promises won't
	 * be allowed anymore.
	 */
	public Promise<Object[]> onReady() {
		// Repeated calls return the promise that is already stored.
		return readyPromiseRef.updateAndGet( currentReadyPromise -> {
			if (currentReadyPromise != null) {
				return currentReadyPromise;
			} else {
				return createReadyPromise();
			}
		});
	}
	
	private PromiseImpl<Object[]> createReadyPromise() {
		PromiseImpl<Object[]> promise = new PromiseImpl<>(false);
		
		Result result = new Result(promises.size());
		
		// With no promises, it resolves at once with an empty array.
		if (promises.isEmpty()) {
			promise.resolve(result.data); // resolve immediately
		} else {
			CountDownLatch latch = new CountDownLatch(result.data.length);
			for(int i = 0; i < result.data.length; i++) {
				int index = i;
				Promise<?> p = promises.get(i);

				// Each result is stored at its own index, so the data order matches the add order.
				// Failed slots stay null.
				p.then(r -> {
					result.success(index, r);
					latch.countDown(); 
					// REQUIRE_ONE_IMMEDIATE settles on the first success without waiting for the
					// rest.
					if (latch.getCount() == 0 || mode == Mode.REQUIRE_ONE_IMMEDIATE) {
						allDone(promise, result);
					}
				});
				// REQUIRE_ALL rejects on the first failure. That failure skips errorCallback and
				// the latch.
				if (mode == Mode.REQUIRE_ALL) {
					p.fail(promise::tryReject);
				} else {
					// In the other modes a failure counts toward the latch, so settling waits
					// until every promise has finished.
					p.fail(t -> {
						result.error(t);
						errorCallback.accept(t);
						latch.countDown(); 
						if (latch.getCount() == 0)
							allDone(promise, result);
					});
				}
			}
		}
		return promise;
	}

	private void allDone(PromiseImpl<Object[]> promise, Result result) {
		// Example with three promises where the second fails: REQUIRE_ONE resolves with [r0, null,
		// r2]. If all three fail, it rejects with the last error, while IGNORE_FAILURES resolves
		// with [null, null, null].
		if (result.hasSuccess || mode == Mode.IGNORE_FAILURES) {
			promise.tryResolve(result.data);
		} else {
			promise.tryReject(result.lastError);
		}
	}
	
	public Collection<Promise<?>> getPromises() {
		return promises;
	}

	/**
	 * Uses the default REQUIRE_ALL mode.
	 */
	public static Promise<Object[]> when(Promise<?> ... promises) {
		MultiPromise mp = new MultiPromise();
		mp.add(promises);
		return mp.onReady();
	}
	
	private static class Result {
		Object[] data;
		Throwable lastError;
		boolean hasSuccess;

		Result(int size) {
			data = new Object[size];
			lastError = null;
			hasSuccess = false;
		}
		
		public void success(int i, Object o) {
			hasSuccess = true;
			data[i] = o;
		}

		public void error(Throwable t) {
			lastError = t;
		}
	}

	public static Collector<Promise<?>, MultiPromise, MultiPromise> collector() {
		return collector(DEFAULT_MODE);
	}

	public static Collector<Promise<?>, MultiPromise, MultiPromise> collector(Mode mode) {
		return new MultiPromiseCollector(mode);
	}
	
	private static class MultiPromiseCollector implements Collector<Promise<?>, MultiPromise, MultiPromise> {
		private final Mode mode;

		private MultiPromiseCollector(Mode mode) {
			this.mode = mode;
		}

		@Override
		public Supplier<MultiPromise> supplier() {
			return () -> new MultiPromise(mode);
		}

		@Override
		public BiConsumer<MultiPromise, Promise<?>> accumulator() {
			return (mp, promise) -> mp.add(promise);
		}

		@Override
		public BinaryOperator<MultiPromise> combiner() {
			// Merges b's promises into a. This throws if onReady was already called on a.
			return (a, b) -> {
				a.addAll(b);
				return a;
			};
		}

		@Override
		public Function<MultiPromise, MultiPromise> finisher() {
			return Function.identity();
		}

		@Override
		public Set<Characteristics> characteristics() {
			return Collections.emptySet();
		}
		
	}

}
