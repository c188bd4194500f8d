/*
 * Links one listener to a PMSDispatcher. Construction adds it to the dispatcher's list so it
 * receives later events, calls the listener's onSubscribe, and resolves its promise at once, so
 * the subscription is usable as soon as it is built.
 */
package com.dorsavia.soa.mon.impl.ibus.clt;

import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.mon.MonitoringListener;

/** Subscription for the monitoring service */
public class PMSClientSubscription implements Subscription {
  private final PromiseImpl<Subscription> promise = new PromiseImpl<>();
  private final PMSDispatcher clt;
  /** The listener of the subscription */
  final MonitoringListener listener;

  public PMSClientSubscription(PMSDispatcher clt, MonitoringListener listener) {
    this.clt = clt;
    this.listener = listener;
    clt.subs.add(this);
    listener.onSubscribe(this);
    promise.resolve(this);
  }

  public PromiseImpl<Subscription> getPromise() {
    return promise;
  }

  @Override
  public void cancel() {
    throw new IllegalStateException("TODO");
  }

}
