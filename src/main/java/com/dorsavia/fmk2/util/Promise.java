package com.dorsavia.fmk2.util;

import com.dorsavia.logging.Log;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * This is utility class for async operations. It is similar to java.util.concurrent.CompletionStage,
 * but it uses checked exceptions.
 *
 * The primary difference between this class and {@link java.util.concurrent.CompletionStage} is
 * checked exceptions support.
 * @param <T> type of result
 */
public interface Promise<T> {
    Promise<T> then(ThrowingConsumer<? super T> onSuccess);

    /**
     * Executes consumer asynchronously.
     * @param f the consumer
     * @param queue the executor
     * @return new promise
     */
    Promise<T> thenAsync(ThrowingConsumer<? super T> f, Executor queue);

    /**
     * Executes consumer asynchronously.
     * @param queue the executor
     * @param f the consumer
     * @return new promise
     */
    @Deprecated
    default Promise<T> thenAsync(Executor queue, ThrowingConsumer<? super T> f) {
        // Deprecated overload with the arguments swapped. Its only job is to delegate.
        return thenAsync(f, queue);
    }

    /**
     * Same as {@link #thenAsync(ThrowingConsumer, Executor)}.
     * @param f the consumer
     * @param executor the executor
     * @return new promise
     */
    @Deprecated
    default Promise<T> then(ThrowingConsumer<? super T> f, Executor executor) {
        // Despite the name, this runs asynchronously, just like thenAsync.
        return thenAsync(f, executor);
    }

    /**
     * Executes consumer on success or on error
     * @param onSuccess the operation
     * @param onError executes if {@code this} promise is rejected with exception
     * @return new promise
     */
    Promise<T> thenTry(ThrowingConsumer<? super T> onSuccess, ThrowingConsumer<? super Throwable> onError);

    /**
     * Executes consumer when promise is failed.
     * @param handler the parametrized runnable
     * @return new promise
     */
    Promise<T> fail(ThrowingConsumer<? super Throwable> handler);

    Promise<T> exceptionally(ThrowingFunction<Throwable, ? extends T> handler);

    Promise<T> when(ThrowingBiConsumer<? super T, ? super Throwable> handler);

    Promise<T> whenAsync(ThrowingBiConsumer<? super T, ? super Throwable> handler, Executor executor);

    /**
     * Convert promise to stage
     * @return async compatible promise
     */
    CompletableFuture<T> stage();

    /**
     * Convert promise to future
     * @return async compatible promise
     */
    Future<T> future();

    boolean isPending();

    boolean isResolved();

    boolean isRejected();

    Promise<T> explainable();

    /**
     * Waits for promise resolution
     * @param timeout the timeout in milliseconds
     * @throws InterruptedException when interrupted
     * @throws TimeoutException when timeout
     */
    @Deprecated
    void waitSafely(long timeout) throws InterruptedException, TimeoutException, ExecutionException;

    /**
     * Set op. deadline.
     * @param timeout for this promise
     * @param timeUnit timeunit for timer
     * @return new Promise
     */
    Promise<T> failOnTimeout(long timeout, TimeUnit timeUnit);

    <U> Promise<U> thenApply(ThrowingFunction<? super T, ? extends U> fn);

    <U> Promise<U> thenApplyAsync(ThrowingFunction<? super T, ? extends U> fn, Executor executor);

    <U> Promise<U> thenApplyAsync(ThrowingFunction<? super T, ? extends U> fn);

    <U> Promise<U> thenApplyAsync(ThrowingFunction<? super T, ? extends U> fn, String threadName);

    <U> Promise<U> thenCompose(ThrowingFunction<? super T, ? extends Promise<U>> fn);

    <U> Promise<U> thenComposeAsync(ThrowingFunction<? super T, ? extends Promise<U>> fn, Executor executor);

    default Promise<T> thenWait(ThrowingFunction<? super T, ? extends Promise<?>> fn) {
        // The promise from fn only sets the timing: its value is replaced by the original result.
        // A rejection from it, or an exception thrown by fn, still propagates.
        return thenCompose((result) -> fn.apply(result).thenApply((x) -> result));
    }

    default Promise<T> thenWaitAsync(ThrowingFunction<? super T, ? extends Promise<?>> fn, Executor executor) {
        // Same as thenWait, but fn is called on the given executor. The final value is still the
        // original result.
        return thenComposeAsync((result) -> fn.apply(result).thenApply((x) -> result), executor);
    }

    /**
     * Executes 1+ promises and waits all
     * @param fn list of generators of Promises
     * @return new promise
     */
    default Promise<T> thenWaitMultiple(ThrowingFunction<? super T,Promise<?>>...fn) {
        // The functions receive this promise's value, not the lambda parameter, and whatever
        // thenComposeMultiple yields is dropped by thenWait. The returned promise still carries
        // this promise's original value once every generated promise has settled, and it is
        // rejected if any of them is.
        return this.thenWait((r) -> this.thenComposeMultiple(fn));
    }

    Promise<Object[]> thenComposeMultiple(ThrowingFunction<? super T, Promise<?>>...functions);

    Promise<Object[]> thenComposeMultipleAsync(Executor executor, ThrowingFunction<T, Promise<?>>...functions);

    /**
     * Executes 1+ promises and waits all
     * @param fn list of generators of Promises
     * @return new promise
     */
    @Deprecated
    default Promise<Object[]> thenComposeParallel(ThrowingFunction<? super T, Promise<?>>...fn) {
        // A pure alias with no behaviour of its own. Any parallelism comes from
        // thenComposeMultiple.
        return thenComposeMultiple(fn);
    }

    <U, V> Promise<V> thenCombine(Promise<U> other, ThrowingBiFunction<T, U, V> fn);

    /**
     * Runs runnable and return same promise
     * @param task
     * @see #thenDo(ThrowingRunnable)
     * @return new promise
     */
    default Promise<T> thenRun(Runnable task) {
        // The method reference adapts a plain Runnable into a ThrowingRunnable. An unchecked
        // exception from run follows the same path as any task failure.
        return thenDo(task::run);
    }
    /**
     * Runs task and returns same promise
     * @param task
     * @return new promise
     */
    Promise<T> thenDo(ThrowingRunnable task);

    /**
     * Runs task asynchronously.
     * @param task
     * @param executor
     * @return new promise
     * @see java.util.concurrent.CompletionStage#thenRunAsync(Runnable, Executor)
     */
    Promise<T> thenDoAsync(ThrowingRunnable task, Executor executor);

    /**
     * Warns if this promise was not resolved or rejected after some time.
     * @param timeout timeout
     * @param timeUnit timeunit
     * @param log logger
     * @param message message
     * @return same promise
     */
    Promise<T> warnAfter(long timeout, TimeUnit timeUnit, Log log, String message);

    /**
     * Warns if this promise was not resolved or rejected after some time.
     * @param timeout timeout
     * @param timeUnit timeunit
     * @param log logger
     * @param message message
     * @return same promise
     */
    Promise<T> warnAfter(long timeout, TimeUnit timeUnit, Log log, Callable<String> message);

    /**
     * Runs task if promise was not resolved or rejected after timeout.
     * Returns same promise.
     * @param timeout timeout
     * @param timeUnit timeunit
     * @param action consumer of promise
     * @return same promise
     */
    Promise<T> onTimeout(long timeout, TimeUnit timeUnit, Runnable action);

    default T get(long time, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread on the future view of this promise.
        return future().get(time, timeUnit);
    }

    default T get(long millis) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // The value is treated as milliseconds.
            return future().get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A new exception replaces the library one so the message carries the wait, e.g.
            // "Timeout after 500ms". The original exception is not attached as a cause.
            throw new TimeoutException("Timeout after " + millis + "ms");
        }
    }

    /**
     * This method binds outcome of one promise to current promise.
     * @param src src promise
     * @param value adapter for value
     */
    void bindOutcome(Promise<?> src, T value);

    /**
     * This method binds outcome of one promise to current promise.
     * @param src src promise
     */
    void bindOutcome(Promise<? extends T> src);

    /**
     * Starts new thread for promise, to return control from java's {@link CompletableFuture} to current thread.
     * @return promise with new thread
     */
    Promise<T> dispatchInNewThread();

    /**
     * Applies function asynchronously
     * @param executor executor service
     * @param func promise generator
     * @param <T> promise return type
     * @return new promise
     */
    static <T> Promise<T> applyAsync(Executor executor, ThrowingSupplier<T> func) {
        return ofAsync(func, executor);
    }

    /**
     * Generates new Promise. If exception occurred returns new Rejected promise.
     * @param func promise generator
     * @param <T> return type
     * @return new promise.
     * @deprecated please use {@link #of(ThrowingSupplier)}
     */
    @Deprecated
    static <T> Promise<T> apply(ThrowingSupplier<T> func) {
        return of(func);
    }

    static <T> Promise<T> composeAsync(Executor executor, ThrowingSupplier<Promise<T>> func) {
        // Only the argument order differs from the overload it calls.
        return composeAsync(func, executor);
    }

    /**
     * Generates new Promise. If exception occurred returns new Rejected promise. Executed asynchronously.
     * @param func promise generator
     * @param <T> return time
     * @param executor execution executor
     * @return new promise.
     */
    static <T> Promise<T> composeAsync(ThrowingSupplier<Promise<T>> func, Executor executor) {
        // The seed value is never read. Running func inside thenComposeAsync places it on the
        // executor and turns an exception from func into a rejection.
        return Promise.resolvedPromise("").thenComposeAsync((__)-> func.get(), executor);
    }

    /**
     * Same as thenCompose.
     * @param func supplier
     * @param <T> return type
     * @return promise
     */
    static <T> Promise<T> compose(ThrowingSupplier<Promise<T>> func) {
        // Runs func inline, but still maps an exception from it to a rejection.
        return Promise.resolvedPromise("").thenCompose((__)-> func.get());
    }

    /**
     * Generates resolved promise
     * @param result result
     * @param <T> type
     * @return returns resolved promise
     */
    static <T> Promise<T> resolvedPromise(T result) {
        final PromiseImpl<T> res = new PromiseImpl<>();
        // The promise is already settled when returned, so handlers attached later still see this
        // value.
        res.resolve(result);
        return res;
    }

    /**
     * Generates rejected promise
     * @param error error
     * @param <T> type of result
     * @return rejected promise.
     */
    static <T> Promise<T> rejectedPromise(Throwable error) {
        final PromiseImpl<T> res = new PromiseImpl<>();
        // Settled before return, so only failure handlers added later get to act.
        res.reject(error);
        return res;
    }

    /**
     * Returns rejected promise.
     * @param error the error
     * @param <T> type of result
     * @return new promise
     */
    static <T> Promise<T> rejectedPromise(String error) {
        final PromiseImpl<T> res = new PromiseImpl<>();
        res.reject(error);
        return res;
    }

    /**
     * Generates new promise from list of promise. All return types are ignored
     * @param promises list of promises
     * @return Promise with generic argument of {@code Void}
     */
    @Deprecated
    static Promise<Void> allOf(Promise<?> ... promises) {
        return allOf(Arrays.stream(promises));
    }

    /**
     * Generates new promise from list of promise. All return types are ignored
     * @param promises list of promises
     * @return Promise with generic argument of {@code Void}
     */
    @Deprecated
    static <P extends Promise<?>> Promise<Void> allOf(Stream<P> promises) {
        // CompletableFuture.allOf finishes only when every input has finished. If any input
        // failed, it completes exceptionally. With no promises at all, it is already complete with
        // a null value.
        @SuppressWarnings({"unchecked", "rawtypes"})
        CompletableFuture<?>[] futures = promises.map(Promise::stage).toArray(CompletableFuture[]::new);

        return new PromiseImpl<>(CompletableFuture.allOf(futures));
    }

    /**
     * Generates new stream of promises. If one of the promises throws exception, then resulting stream will throw this exception
     * @param promises array of promises
     * @return stream of promises
     * @param <T> type
     */
    @SafeVarargs
    static <T> Promise<Stream<T>> stream(Promise<T> ... promises) {
        return stream(Arrays.stream(promises));
    }

    /**
     * Generates new stream of promises. If one of the promises throws exception, then resulting stream will throw this exception
     * @param promises array of promises
     * @return stream of promises
     * @param <T> type
     */
    static <T> Promise<Stream<T>> stream(Stream<Promise<T>> promises) {
        // Each element is cast to T without a check, because T is erased. A wrong element type
        // therefore fails only where the stream's elements are used, not here.
        final MultiPromise multi = new MultiPromise();
        promises.forEach(multi::add);
        return multi.onReady()
                .thenApply((arr) -> Stream.of(arr).map((o1) -> (T)o1));
    }

    /**
     * Generates new Promise. If exception occurred returns new Rejected promise.
     * @param get promise generator
     * @param <T> return type
     * @return new promise.
     */
    static <T> Promise<T> of(ThrowingSupplier<T> get) {
        // The seed value is ignored. It exists only so that get runs inside thenApply, which turns
        // an exception from get into a rejected promise instead of throwing it at the caller.
        return Promise.resolvedPromise(0)
                .thenApply((__) -> get.get());
    }

    /**
     * Runs task on executor, returns promise with return value
     * @param get task
     * @param executor executor service
     * @param <T> return value type
     * @return promise
     */
    static <T> Promise<T> ofAsync(ThrowingSupplier<T> get, Executor executor) {
        // Same seed trick as of, but get runs on the executor.
        return Promise.resolvedPromise(0)
                .thenApplyAsync((__) -> get.get(), executor);
    }

    /**
     * Generate new void promise from task generator
     * @param task runnable
     * @return new promise
     */
    static Promise<Void> ofTask(ThrowingRunnable task) {
        // The cast fixes T as Void. Without it, the receiver would be inferred as Promise<Object>
        // and the return type would not match.
        return Promise.resolvedPromise((Void)null)
                .thenDo(task);
    }

    /**
     * Runs new async task which does not return any value
     * @param task task
     * @param executor executor
     * @return promise
     * @see #thenDoAsync(ThrowingRunnable, Executor)
     */
    static Promise<Void> ofTaskAsync(ThrowingRunnable task, Executor executor) {
        // Same seed as ofTask, but the task runs on the executor instead of inline.
        return Promise.resolvedPromise((Void)null)
                .thenDoAsync(task, executor);
    }

    /**
     * Converts Future to promise
     * @param future future
     * @param executor executor
     * @param <K> future value type
     * @return promise
     */
    static <K> Promise<K> ofFuture(Future<K> future, Executor executor) {
        // One executor thread stays blocked in future.get() until the wrapped future finishes, so
        // a bounded executor can run out of threads. A failure arrives wrapped, for example
        // RuntimeException(ExecutionException(cause)), and the actual cause sits two levels down.
        return new PromiseImpl<>(CompletableFuture.supplyAsync(() -> {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }, executor));
    }
}
