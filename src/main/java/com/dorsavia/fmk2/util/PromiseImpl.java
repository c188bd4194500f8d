/*
 * Wraps a CompletableFuture in a promise that can be resolved or rejected by hand and chained with
 * combinators and timeout helpers. Each chaining method builds a new PromiseImpl around the
 * derived future and passes this as a weak parent link, so timeout and failure messages can walk
 * back up the chain to the promise that is stuck or failed first. When a promise is explainable, a
 * Warning recorded at creation supplies a short stack excerpt for those messages. Timers set
 * through onTimeout collect cancel handles in a list that is disposed when the future completes.
 * Debug mode, turned on by system properties and checked only under assertions, logs completions
 * and warns about promises still pending after a delay.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.Warning;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.SharedJdkTimer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class PromiseImpl<T> implements Promise<T>
{
  private static final Log log = Logging.get(PromiseImpl.class);
  /** Enabled through the PROMISES log channel */
  private static final Log EXPLAIN_PROMISES = Logging.get("PROMISES");
  /** Enabled through the "debugPromises" property */
  static boolean DEBUG_PROMISES = Boolean.getBoolean("debugPromises");
  /**
   * Delay in milliseconds before debug() warns about a still-pending promise, read from the
   * debugPromisesTimeout system property, 3000 when unset.
   */
  static long DEBUG_TIMEOUT = Long.getLong("debugPromisesTimeout", 3000);

  /**
   * The single source of truth for this promise's state; every query and completion method reads
   * or writes it.
   */
  private final CompletableFuture<T> cf;
  /**
   * Cancel handles for timers scheduled by onTimeout, created lazily on the first timer.
   */
  private LinkedList<Disposeable> tasks;

  /**
   * Weak, so a derived promise does not by itself keep its ancestors reachable; chain walks stop
   * when the referent is gone.
   */
  private final WeakReference<PromiseImpl<?>> parentPromise;
  /**
   * Non-null means explainable; its stack trace is the excerpt appended to timeout and failure
   * messages.
   */
  private Throwable creationStack;
  private final boolean allowDebug;
  /**
   * Set by debug(); makes resolve and reject log each completion.
   */
  private boolean debug;
  
  public PromiseImpl()
  {
    // Debug is allowed per the debugPromises property; the wrapping constructors below default to
    // false instead.
    this(new CompletableFuture<T>(), DEBUG_PROMISES, null);
  }

  protected PromiseImpl(PromiseImpl<?> parentPromise)
  {
    this(new CompletableFuture<T>(), DEBUG_PROMISES, parentPromise);
  }
  
  public PromiseImpl(boolean allowDebug)
  {
    this(new CompletableFuture<T>(), allowDebug, null);
  }
  
  /** 
   * Wraps an existing completable future into a promise 
   */
  public PromiseImpl(CompletableFuture<T> fut)
  {
    this(fut, false, null);
  }

  /** 
   * Wraps an existing completable future into a promise 
   */
  protected PromiseImpl(CompletableFuture<T> fut, PromiseImpl<?> parentPromise)
  {
    this(fut, false, parentPromise);
  }

  public PromiseImpl(CompletableFuture<T> fut, boolean allowDebug)
  {
    this(fut, allowDebug, null);
  }
  
  protected PromiseImpl(CompletableFuture<T> fut, 
      boolean allowDebug, PromiseImpl<?> parentPromise)
  {
    this.cf = fut;
    this.allowDebug = allowDebug;
    this.parentPromise = new WeakReference<>(parentPromise);
    // Explainability is inherited: a child of an explainable parent records its own creation stack
    // too.
    if(EXPLAIN_PROMISES.isDebugEnabled()
        || (parentPromise != null && parentPromise.isExplainable()))
      creationStack = new Warning();
  }
  
  /**
   * Called only as assert debugAssert(), so it runs only with assertions enabled; it always
   * returns true, so the assertion never fails and only switches on debug once.
   */
  private boolean debugAssert()
  {
    if(DEBUG_PROMISES && allowDebug && !debug)
      debug();
    return true;
  }
  
  @Override
  public PromiseImpl<T> explainable()
  {
    // Keeps an existing stack, so calling this again does not move the recorded creation point.
    if(creationStack == null)
      creationStack = new Warning();
    return this;
  }
  
  private boolean isExplainable()
  {
    return creationStack != null;
  }

  @Override
  public PromiseImpl<T> then(ThrowingConsumer<? super T> f)
  {
    assert debugAssert();
    // The consumer's result is ignored and t passed through, so the new promise carries the same
    // value; a throw from f rejects the new promise.
    CompletableFuture<T> newFuture = cf.thenApply(t -> { f.accept(t); return t; });
    return new PromiseImpl<>(newFuture, this);
  }

  @Override
  public Promise<T> thenAsync(ThrowingConsumer<? super T> f, Executor queue)
  {
    assert debugAssert();
    CompletableFuture<T> newFuture = cf.thenApplyAsync(t -> { f.accept(t); return t; }, queue);
    return new PromiseImpl<>(newFuture, this);
  }
  
  @Deprecated
  @Override
  public PromiseImpl<T> thenTry(ThrowingConsumer<? super T> success, ThrowingConsumer<? super Throwable> err)
  {
    assert debugAssert();
    // If success throws, err receives that exception and the original value still passes through,
    // so the new promise resolves rather than rejects.
    CompletableFuture<T> newFuture = cf.thenApply(r -> {
      try  {
        success.accept(r);
      }
      catch(Throwable th) {
        err.accept(th);
      }
      return r;
    });
    return new PromiseImpl<>(newFuture, this);
  }
  
  @Override
  public PromiseImpl<T> fail(ThrowingConsumer<? super Throwable> f)
  {
    // Returns this rather than a derived promise, so several fail handlers attach to the same
    // future; a handler that throws is logged and swallowed.
    cf.exceptionally((Throwable t) -> {
      try
      {
        // Failures of derived stages arrive wrapped in CompletionException; unwrapping gives the
        // handler the original error.
        if(t instanceof CompletionException)
          t = t.getCause();
        f.accept(t); return null;
      }
      catch(Throwable th) {
        log.error("Error in fail consumer " + f + ": " + th.getMessage(), th);
        
        return null;
      }
    });
    return this;
  }
  
  @Override
  public Promise<T> exceptionally(ThrowingFunction<Throwable, ? extends T> fn)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.exceptionally(fn), this);
  }
  
  @Override
  public Promise<T> when(ThrowingBiConsumer<? super T, ? super Throwable> f)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.whenComplete(f), this);
  }

  @Override
  public Promise<T> whenAsync(ThrowingBiConsumer<? super T, ? super Throwable> f, Executor executor)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.whenCompleteAsync(f, executor), this);
  }

  public void completeWith(Promise<T> otherPromise)
  {
    // Uses the try variants, so if this promise is already complete the other outcome is dropped
    // without error.
    otherPromise.when((v, t) -> {
      if(t == null)
        tryResolve(v);
      else
        tryReject(t);
    });
  }
  
  @Override
  public CompletableFuture<T> stage()
  {
    return cf;
  }
  
  @Override
  public Future<T> future()
  {
    return cf;
  }
  
  @Override
  public boolean isPending()
  {
    return !cf.isDone();
  }
  
  @Override
  public boolean isResolved()
  {
    return cf.isDone();
  }

  @Override
  public boolean isRejected()
  {
    return cf.isCompletedExceptionally();
  }

  @Override
  public void waitSafely(long timeout) throws InterruptedException,
      TimeoutException, ExecutionException
    {
      assert debugAssert();
      // Result is discarded; timeout is in milliseconds and a rejection surfaces as
      // ExecutionException.
      cf.get(timeout, TimeUnit.MILLISECONDS);
    }
  
  @Override
  public <U> Promise<U> thenApply(ThrowingFunction<? super T, ? extends U> func)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenApply(func), this);
  }
  
  @Override
  public <U> Promise<U> thenCompose(ThrowingFunction<? super T, ? extends Promise<U>> fn)
  {
    assert debugAssert();
    // The function's promise is unwrapped to its future so the result promise follows that inner
    // promise's outcome.
    return new PromiseImpl<>(cf.thenCompose((T t) -> fn.apply(t).stage()), this);
    
  }
  
  @Override
  public <U> Promise<U> thenComposeAsync(
      ThrowingFunction<? super T, ? extends Promise<U>> fn, Executor executor)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenComposeAsync((T t) -> fn.apply(t).stage(), executor), this);
    
  }
  
  @Override
  public <U> Promise<U> thenApplyAsync(
      ThrowingFunction<? super T, ? extends U> fn, Executor executor)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenApplyAsync(fn, executor), this);
  }
  
  @Override
  public Promise<T> dispatchInNewThread()
  {
    PromiseImpl<T> res = new PromiseImpl<>(this);
    // handle fires on success and failure alike; the new thread then completes res, so res's
    // callbacks run on that thread rather than on the one that completed this.
    cf.handle((x, t) -> {
      new Thread(() -> {
        if(t != null) res.reject(t);
        else res.resolve(x);
      }, "Promise-dispatch-" + threadCounter.incrementAndGet()).start();
      return null;
    });
    return res;
  }
  
  /** 
   * Returns immediately, calls the function in a new thread. Equivalent to:
   * <pre>
   *     thenApplyAsync(fn, 
   *      Executors.newSingleThreadExecutor(new NamedThreadFactory("Promise-async-")))
   *</pre>
   */
  @Override
  public <U> Promise<U> thenApplyAsync(ThrowingFunction<? super T, ? extends U> fn)
  {
    assert debugAssert();
    return thenApplyAsync(fn, "Promise-async-" + threadCounter.incrementAndGet());
  }

  @Override
  public <U> Promise<U> thenApplyAsync(ThrowingFunction<? super T, ? extends U> fn, String threadName)
  {
    assert debugAssert();
    PromiseImpl<U> p = new PromiseImpl<>(this);
    // Each call starts a dedicated thread once this resolves; if this rejects, the error reaches p
    // through fail(p::reject) after CompletionException unwrapping.
    then(r -> new Thread(threadName) {
      @Override
      public void run() {
        try {
          p.resolve(fn.apply(r));
        } catch (Throwable e) {
          p.reject(e);
        }
      }
    }.start()).fail(p::reject);
    return p;
  }
  
  @Override
  public Promise<Object[]> thenComposeMultipleAsync(Executor executor, ThrowingFunction<T, Promise<?>> ... fn) {
    assert debugAssert();
    // The value is rewrapped in a resolved promise so every function runs through thenComposeAsync
    // on the executor, all starting from the same value.
    return thenCompose(r -> {
        MultiPromise mp = new MultiPromise();
        Promise<T> base = Promise.resolvedPromise(r);
        for(ThrowingFunction<T, Promise<?>> function : fn)
          mp.add(base.thenComposeAsync(t -> (Promise<Object>) function.apply(t), executor));
        return mp.onReady();});
  }
  
  @Override
  public Promise<Object[]> thenComposeMultiple(ThrowingFunction<? super T, Promise<?>> ... fn) {
    assert debugAssert();
    return thenCompose(r -> {
        MultiPromise mp = new MultiPromise();
        // Unlike the async variant, the functions run one after another on the thread that
        // completes this promise.
        for(Function<? super T, Promise<?>> function : fn)
          mp.add(function.apply(r));
        return mp.onReady();});
  }
  
  /** 
   * Completes this promise with the given result.
   * Throws IllegalStateException if the promise is already completed;
   * see {@link #tryResolve(Object)} for a variant that never throws.
   */
  public void resolve(T result)
  {
    if(debug)
      log.debug("Resolving %s with %s", this, result);
    // complete returns false when already done; get then does not block and either returns the
    // earlier value, leaving cause null, or throws the earlier failure, which becomes the cause.
    if(!cf.complete(result))
    {
      Exception cause = null;
      try
      {
        cf.get();
      }
      catch (Exception e)
      {
        cause = e;
      }
      throw new IllegalStateException(cause);
    }
  }
  
  /**
   * @return false if promise already resolved hence result was dropped. 
   */ 
  public boolean tryResolve(T result)
  {
    if(debug)
      log.debug("Resolving %s with %s", this, result);
    return cf.complete(result);
  }
  
  public void reject(Throwable error)
  {
    if(debug)
      log.debug("Rejecting %s with %s", this, error);
    // Unlike resolve, a second completion is only logged; getNow reads the existing value without
    // blocking.
    if(!cf.completeExceptionally(error))
    {
      if(cf.isCompletedExceptionally())
        log.error("reject() called while already failed", error);
      else
        log.error(new RuntimeException("reject() called while already completed"), "reject() called with [%s] while already completed with [%s]",
                               error, cf.getNow(null));
    }
  }
  
  /**
   * Same as calling <code>reject(new LightException(error))</code>. 
   */
  public void reject(String error)
  {
    reject(new LightException(error));
  }
  
  /**
   * @return false if promise already resolved hence result was dropped. 
   */ 
  public boolean tryReject(Throwable error)
  {
    if(debug)
      log.debug("Rejecting %s with %s", this, error);
    return cf.completeExceptionally(error);
  }
  
  /**
   * Just prints an error if the promise could not be rejected.
   * @return false if promise already resolved hence result was dropped. 
   */ 
  public boolean tryReject(Throwable error, Log log)
  {
    // The log parameter shadows the class logger, so the error goes to the caller's log.
    if(debug)
      log.debug("Rejecting %s with %s", this, error);
    boolean res = cf.completeExceptionally(error);
    if(!res)
    {
      log.error("Promise already resolved when trying to reject with error: " + error, new Exception(error));
    }
    return res;
  }
  
  public Promise<T> debug()
  {
    if(log.isDebugEnabled())
      log.debug("Debugging %s", this);
    debug = true;
    // Arms a pending-warning after DEBUG_TIMEOUT, e.g. "... still not resolved after 3000ms" with
    // the default.
    warnAfter(DEBUG_TIMEOUT, TimeUnit.MILLISECONDS, log, String.format("%s still not resolved after %dms", this, DEBUG_TIMEOUT));
    return this;
  }
  
  @Override
  public Promise<T> warnAfter(long time, TimeUnit unit, Log log, String message)
  {
    return warnAfter(time, unit, log, () -> message);
  }
  
  @Override
  public Promise<T> warnAfter(long time, TimeUnit unit, Log log, Callable<String> message)
  {
    // Pending is checked both here and when the timer fires, so a promise completed in between
    // produces no warning.
    if(isPending())
      onTimeout(time, unit, () -> { 
        if(isPending()) {
          if(creationStack == null)
            creationStack = new Warning();
          try {
            log.warn(message.call(), creationStack);
          } catch (Exception e) {
            // If building the message fails, that error is logged and a fallback such as "Still
            // pending after 3000 MILLISECONDS" is warned instead.
            log.error(e, e);
            log.warn("Still pending after " + time + " " + unit, creationStack);
          }
        }});
    return this;
  }
  
  @Override
  public Promise<T> failOnTimeout(long timeout, TimeUnit unit)
  {
    // A non-positive timeout disables the limit and returns this unchanged.
    if(timeout <= 0) return this;
    PromiseImpl<T> res = new PromiseImpl<>(this);
    // The timer is registered on this, so it is cancelled when this completes; tryReject keeps a
    // late timer from clashing with bindOutcome, whichever completes res first wins. For 5 SECONDS
    // the message starts "Timeout after 5 seconds".
    onTimeout(timeout, unit, () -> res.tryReject(
        new TimeoutException("Timeout after " + timeout + " " + unit.name().toLowerCase() 
          + getExceptionContext())));
    res.bindOutcome(this);
    return res;
  }
  
  @Override
  public Promise<T> onTimeout(long time, TimeUnit unit, Runnable run)
  {
    if(isPending())
    {
      TimerTask task = new TimerTask()
      {
        @Override
        public void run()
        {
          // Rechecked at fire time because cancellation can race with the timer thread.
          if(isPending())
            run.run();
        }
      };
      try
      {
        SharedJdkTimer.get().schedule(task, unit.toMillis(time));
        addTask(task);
      }
      catch(IllegalStateException e)
      {
        // A scheduling failure is logged only if the promise still needs the timer.
        if(isPending())
          log.error(e);
      }
    }
    return this;
  }

  /** adds a task that is canceled automatically when the promise resolves */
  private void addTask(TimerTask task)
  {
    // The completion hook is registered once, on first use, and disposes the whole list,
    // cancelling every pending TimerTask.
    if(tasks == null)
    {
      tasks = new LinkedList<>();
      cf.whenComplete((o, t) -> Dispose.dispose(tasks));
    }
    tasks.add((Disposeable)task::cancel);
  }
  
  @Override
  public Promise<T> thenDo(ThrowingRunnable task)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenApply(t -> {task.run(); return t;}), this);
  }

  @Override
  public Promise<T> thenDoAsync(ThrowingRunnable task, Executor executor)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenApplyAsync(t -> {task.run(); return t;}, executor), this);
  }

  @Override
  public <U, V> Promise<V> thenCombine(Promise<U> otherPromise, ThrowingBiFunction<T, U, V> fn)
  {
    assert debugAssert();
    return new PromiseImpl<>(cf.thenCombine(otherPromise.stage(), fn), this);
  }
   
  /**
   * Resolves this promise with the given result once the passed {@link Promise} resolves,
   * or rejects it with that promise's error.
   */
  @Override
  public void bindOutcome(Promise<?> promise, T result)
  {
    // resolve throws if this is already complete; that throw fails the derived promise and reaches
    // reject, which logs it instead.
    promise.then(__ -> resolve(result)).fail(this::reject);
  }

  @Override
  public void bindOutcome(Promise<? extends T> promise)
  {
    promise.then(result -> {
      if(!tryResolve(result))
      {
        if(!isRejected()) {
          T res = cf.get();
          // This compares by identity. Re-resolving with the same instance is silent, while an
          // equal but distinct value is still logged. get() does not block here because this
          // promise is already done.
          if(res != result)
            log.warn("Couldn't resolve promise with %s, already resolved with %s", result, res);
        } else {
          log.warn("Could resolve promise with %s, already rejected", result);
        }
      }
    })
    .fail(error -> {
      // Nothing is logged when this was already rejected; a warning appears only when it had
      // resolved normally, and get does not block since it is done.
      if(!tryReject(error) && !isRejected())
      {
        T res = cf.get();
        log.warn("Couldn't reject promise with %s already, resolved with %s", error, res);
      }
    });
  }
  
  /**
   * The throwable's own message wins over the fallback; e.g. a TimeoutException without message
   * and "Timeout after 500ms" gives "java.util.concurrent.TimeoutException within a promise -
   * Timeout after 500ms".
   */
  private String getExceptionMessage(Throwable ex, String message)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(ex.getClass().getName());
    sb.append(" within a promise");
    if(ex.getMessage() != null)
    {
    	sb.append(" - ");
    	sb.append(ex.getMessage());
    }
    else if (message != null)
    {
    	sb.append(" - ");
    	sb.append(message);
    }
    return sb.toString();
  }
  
  /**
   * Climbs while the parent is still pending and not rejected, returning the earliest reachable
   * ancestor that is still waiting, or this if the parent is gone or done.
   */
  private PromiseImpl<?> findBlockedPromiseInChain() 
  {
  	if(parentPromise != null 
  			&& parentPromise.get() != null 
  			&& !parentPromise.get().isRejected() 
  			&& parentPromise.get().isPending())
    	return parentPromise.get().findBlockedPromiseInChain();
    return this;
  }
  
  /**
   * Climbs through consecutive rejected ancestors, returning the highest one, where the failure
   * entered the chain.
   */
  private PromiseImpl<?> findFailedPromiseInChain() 
  {
  	if(parentPromise != null 
  			&& parentPromise.get() != null
  			&& parentPromise.get().isRejected())
    	return parentPromise.get().findFailedPromiseInChain();
    return this;
  }
  
  private String getExceptionContext()
  {
    String res = "";
    if(creationStack != null){
      final StringBuilder sb = new StringBuilder();
      sb.append("\nPromise in cause created from:\n");
      // Skips the first frame and keeps at most 8, each on its own line indented by eight spaces;
      // an empty string when not explainable.
      Arrays.stream(creationStack.getStackTrace())
        .skip(1)
        .limit(8)
        .forEach(el -> sb.append("        ").append(el.toString()).append('\n'));
      res = sb.toString();
    } 
    return res;
  }
  
  /**
   * Get the result of the promise. Will throw a {@link TimeoutException} if
   * timed out.
   * @see #get(long)
   */
  @Override
  public T get(long time, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException{
    try {
      return cf.get(time, unit);
    } catch(TimeoutException ex) {
      // we add some more debug information to be able to locate the origin 
      // of the promise if explainable
      final String strunit = unit == TimeUnit.MILLISECONDS ? "ms" : " " + unit.toString().toLowerCase();
      final String msg = String.format("Timeout after %d%s", time, strunit);
      TimeoutException timeoutEx = new TimeoutException(
      		getExceptionMessage(ex, msg) + findBlockedPromiseInChain().getExceptionContext());
      
      EXPLAIN_PROMISES.info(timeoutEx);        
      throw timeoutEx;
    } catch(InterruptedException ex) {
      // Interrupted and failed waits are enriched only when explainable, while timeouts are always
      // enriched.
      if(isExplainable()) {
      	ex = new InterruptedException(getExceptionMessage(ex, null) + findFailedPromiseInChain().getExceptionContext());
        EXPLAIN_PROMISES.info(ex);
      }
      throw ex;
    } catch(ExecutionException ex) {
      if(isExplainable()) {
      	ex = new ExecutionException(getExceptionMessage(ex, null) + findFailedPromiseInChain().getExceptionContext(), ex);
        EXPLAIN_PROMISES.info(ex);
      }
      throw ex;
    }
  }

  @Override
  public T get(long millis) throws InterruptedException, ExecutionException, TimeoutException
  {
    return get(millis, TimeUnit.MILLISECONDS);
  }

  @Override
  public String toString()
  {
    // basically removes the "com.dorsavia.fmk2.util." part since
    // it just takes up a lot of space  
    return super.toString().replace("com.dorsavia.fmk2.util.", "");
  }
  
  /**
   * Shared by all promises to number the threads started by dispatchInNewThread and
   * thenApplyAsync.
   */
  private static final AtomicInteger threadCounter = new AtomicInteger();
}
