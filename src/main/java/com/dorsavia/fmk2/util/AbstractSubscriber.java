package com.dorsavia.fmk2.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks subscription state so a cancel can arrive before, during or after the subscription
 * completes. Moves INIT -> SUBSCRIBED -> CANCELLED and never back.
 */
public abstract class AbstractSubscriber implements SubscriberBase {
  
  private enum Status{INIT, SUBSCRIBED, CANCELLED}

  private final AtomicReference<Status> status = new AtomicReference<Status>(Status.INIT);
  private Subscription sub;

  public AbstractSubscriber() {
 }

  protected abstract void handleSubscribe(Subscription sub);

  protected abstract void handleCancel(Subscription sub);

  protected abstract void handleError(Subscription sub, Object source, Throwable t);

  public void cancelSubscription() {
    // getAndSet makes a second call a no-op. If still INIT, onSubscribe sees CANCELLED later and
    // cancels the late subscription itself.
    if (status.getAndSet(Status.CANCELLED) == Status.SUBSCRIBED)
      sub.cancel();
   }

  @Override
  public void onCancelled(Subscription sub) {
    // Set before the handler so a cancelSubscription made from inside it does not cancel again.
    // sub is cleared only afterwards, so the handler can still use it.
    status.set(Status.CANCELLED);
    handleCancel(sub);
    this.sub = null;
   }

  @Override
  public void onSubscribe(Subscription sub) {
    // Note: this can be called BEFORE the promise returned by subscribe() resolves, so code can't rely on this
    this.sub = sub;
    // Only the first transition from INIT calls handleSubscribe. A prior cancelSubscription makes
    // this fail.
    if (status.compareAndSet(Status.INIT, Status.SUBSCRIBED)) {
      handleSubscribe(sub);
    }
    else {
      // The Subscriber cancelled (normally) while the subscription was being done
      sub.cancel();
    }
  }

  @Override
  public void onError(Subscription sub, Object source, Throwable t) {
    // An error ends the subscription like a cancel does.
    status.set(Status.CANCELLED);
    handleError(sub, source, t);
    this.sub = null;
  }

}
