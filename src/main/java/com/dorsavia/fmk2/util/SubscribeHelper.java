/*
 * Builds subscribers from plain lambdas. Sub forwards items to a consumer and errors to an
 * optional handler, logging the error when none is given. The promise-bound variants extend
 * SubscriberWithPromise, so the subscription is cancelled once the promise settles and a
 * subscription error rejects the promise.
 */
package com.dorsavia.fmk2.util;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class SubscribeHelper
{
  public static <E> Sub<E> wrap(Consumer<E> onNext)
  {
    return new Sub<>(onNext);
  }
  
  public static <E> Sub<E> wrap(Consumer<E> onNext, BiConsumer<Object, Throwable> onError)
  {
    return new Sub<>(onNext, onError);
  }
  
  public static <E, R> SubscriberWithPromise<E, R> wrap(PromiseImpl<R> promise, Consumer<E> onNext)
  {
    return new SubscriberWithPromise<E, R>(promise) {   
      @Override
      public void onNext(E e)
      {
        try
        {
          onNext.accept(e);
        }
        catch(Throwable t)
        {
          // A consumer exception rejects the promise instead of propagating; tryReject ignores it
          // if the promise is already done, and settling the promise cancels the subscription.
          this.promise.tryReject(t);
        }
      }
    };
  }
  
  public static <E, R> SubscriberWithPromise<E, R> wrap(
      PromiseImpl<R> promise, Consumer<E> onNext, BiConsumer<Object, Throwable> onError)
  {
    return new SubscriberWithPromise<E, R>(promise) {   
      @Override
      public void onNext(E e)
      {
        // In this variant consumer exceptions are not caught and propagate to the caller of
        // onNext.
        onNext.accept(e);
      }
      
      @Override
      public void onError(Subscription s, Object source, Throwable t)
      {
        // The base handler runs first, clearing the subscription and rejecting the promise, before
        // the caller's handler sees the error.
        super.onError(s, source, t);
        onError.accept(source, t);
      }
    };
  }
  
  public static class Sub<E> extends AbstractSubscriber implements Subscriber<E>
  {
    private final Consumer<E> onNext;
    
    private final BiConsumer<Object, Throwable> onError;
    
    private Sub(Consumer<E> onNext)
    {
      this(onNext, null);
    }
    
    private Sub(Consumer<E> onNext, BiConsumer<Object, Throwable> onError)
    {
      this.onNext = onNext;
      this.onError = onError;
    }

    @Override
    public void onNext(E e)
    {
      onNext.accept(e);
    }

    /**
     * Subscribe and cancel events need no handling for a lambda-backed subscriber.
     */
    @Override
    protected void handleSubscribe(Subscription s)
    {}

    @Override
    protected void handleCancel(Subscription s)
    {}

    @Override
    protected void handleError(Subscription s, Object source, Throwable t)
    {
      if(onError != null)
        onError.accept(source, t);
      else
        SubscriberBase._log.error(t, "Subscription %s failed: %s", this, t); 
    }
  }
}
