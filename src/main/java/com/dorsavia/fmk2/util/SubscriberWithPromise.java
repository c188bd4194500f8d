/*
 * Ties a subscriber's life to a promise: once the promise resolves or rejects, any subscription
 * recorded by onSubscribe is cancelled, and a subscription error rejects the promise.
 */
package com.dorsavia.fmk2.util;

public abstract class SubscriberWithPromise<E, R> implements Subscriber<E>
{
  protected final PromiseImpl<R> promise;
  private Subscription subscription;
  
  public SubscriberWithPromise(PromiseImpl<R> promise)
  {
    this.promise = promise;
    promise.then(__-> cancel())
           .fail(__ -> cancel());
  }

  private void cancel()
  {
    if(subscription != null)
      subscription.cancel();
  }

  @Override
  public void onSubscribe(Subscription s)
  {
    subscription = s;
  }

  @Override
  public void onError(Subscription s, Object source, Throwable t)
  {
    // Cleared before rejecting, so the cancel triggered by the rejection skips the already failed
    // subscription.
    subscription = null;
    promise.tryReject(t);
  }
}
