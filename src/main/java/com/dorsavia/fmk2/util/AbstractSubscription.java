/*
 * Base for a subscription that links one listener to a subscription manager and a promise. A
 * subclass calls onSubscribed, which tells the listener first, then resolves the promise with this
 * subscription, then sends the snapshot. This order means the listener is subscribed before
 * promise callbacks run or any data arrives. onError reports to the listener and rejects the
 * promise, and cancel hands the subscription back to the manager.
 */
package com.dorsavia.fmk2.util;

public abstract class AbstractSubscription<Lis extends SubscriberBase, Sub extends AbstractSubscription<Lis, Sub>>
implements Subscription {
  
  protected final SubscriptionManager<? super Sub> mgr;
  protected final Lis listener;
  protected final PromiseImpl<Subscription> promise;

  public AbstractSubscription(SubscriptionManager<? super Sub> mgr, Lis listener) {
    this.mgr = mgr;
    this.listener = listener;
    this.promise = new PromiseImpl<>();
  }

  public Lis getListener() {
    return listener;
  }

  public Promise<Subscription> getPromise() {
    return promise;
  }

  @Override
  public void cancel() {
    ((SubscriptionManager) mgr).unsubscribe(this);
  }

  protected abstract void fireSnapshot();

  /** notifies the listener of the subscription */
  protected void onSubscribed() {
    listener.onSubscribe(this);
    promise.tryResolve(this);
    fireSnapshot();
  }

  /** notifies the listener of cancellation */
  protected void onCancelled() {
    listener.onCancelled(this);
  }

  protected void onError(Throwable t) {
    listener.onError(this, getSource(), t);
    promise.tryReject(t);
  }
}
