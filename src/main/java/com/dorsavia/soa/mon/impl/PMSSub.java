/*
 * Links one listener to one publisher. The constructor adds itself to the publisher's subscriber
 * list, tells the listener, resolves its promise at once and then replays the cached snapshot.
 * cancel removes the list entry and notifies the listener.
 */
package com.dorsavia.soa.mon.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.mon.MonitoringListener;

/**
 * Subscription implementation
 */
@SuppressWarnings("ALL")
public final class PMSSub implements Subscription {
    public final MonitoringListener listener;
    private final PublisherImpl publisher;
    private final PromiseImpl<Subscription> promise = new PromiseImpl<>();

    /**
     * Creates new instance
     * @param publisher publisher
     * @param listener listener
     */
    public PMSSub(PublisherImpl publisher, MonitoringListener listener) {
        this.publisher = publisher;
        this.listener = listener;
        publisher.subs.add(this);
        listener.onSubscribe(this);
        promise.resolve(this);
        // The snapshot is sent after onSubscribe, so the listener already holds this subscription
        // when its first event arrives.
        publisher.fireSnapshot(listener);
    }

    /**
     * Gets promise
     * @return promise
     */
    public Promise<Subscription> getPromise() {
        return promise;
    }

    /**
     * Cancels the subscription
     */
    @Override
    public void cancel() {
        publisher.subs.remove(this);
        listener.onCancelled(this);
    }
}
