package com.dorsavia.soa.mon.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.util.ConcurrentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Publisher implementation
 */
@SuppressWarnings("ALL")
public class PublisherImpl implements Publisher {
    private static final Log log = Logging.get(PublisherImpl.class);
    private final PromiseImpl<Publisher> promise = new PromiseImpl<>();
    final ConcurrentList<PMSSub> subs = new ConcurrentList<>();
    private final PushMonitoringImpl parent;
    final String resourceType;
    final String resourceKey;
    /**
     * Accumulates every published key; a later value replaces an earlier one for the same key.
     */
    private final Map<String, Object> cache = new HashMap<>();
    /**
     * group publisher of the resource type, events fired here are relayed to it
     */
    private PublisherImpl group;
    private ArrayList<PublisherImpl> children;

    /**
     * Creates instance
     * @param parent parent
     * @param resourceType type
     * @param resourceKey object
     */
    public PublisherImpl(PushMonitoringImpl parent, String resourceType, String resourceKey) {
        this.parent = parent;
        this.resourceType = resourceType;
        this.resourceKey = resourceKey;
        // Resolved at creation, so getPublisher callers never wait.
        promise.resolve(this);
    }

    /**
     * Cancels publisher
     */
    @Override
    public void dispose() {
        cache.clear();
        // The cache is cleared first, so a later snapshot sends nothing. DESTROY carries null
        // data, so isReset is true, and it is relayed to the group too.
        fire(new MonitoringEventImpl(MonitoringEvent.Type.DESTROY, resourceType, resourceKey, null));
    }

    /**
     * Gets promise
     * @return promise
     */
    public Promise<Publisher> getPromise() {
        return promise;
    }

    /**
     * Publishes event
     * @param data map
     */
    @Override
    public void publish(Map<String, Object> data) {
        if (log.isDebugEnabled()) {
            log.debug("%s Publish %s", this, data);
        }
        // The cache merges across calls, but the UPDATE carries only this call's map. For example,
        // {a:1} then {b:2} gives a snapshot of {a:1, b:2}, yet the second UPDATE holds only b.
        cache.putAll(data);
        MonitoringEventImpl e = new MonitoringEventImpl(MonitoringEvent.Type.UPDATE, resourceType, resourceKey, data);
        fire(e);
    }

    /**
     * fire
     *
     * @param e event
     */
    protected void fire(MonitoringEventImpl e) {
        if (log.isDebugEnabled()) {
            log.debug("%s Fire %s", this, e);
        }
        for (PMSSub sub : subs.getList()) {
            sub.listener.onNext(e);
        }
        // Own subscribers are served first, then the group's, so subscribeAll listeners see every
        // resource's events.
        if (group != null) {
            group.fire(e);
        }
    }

    /**
     * Register the listener for publisher events.
     * @param lis Listener
     * @return promise that returns the Subscription.
     */
    public Promise<Subscription> subscribe(MonitoringListener lis) {
        log.debug("%s Subscribing %s", this, lis);
        return new PMSSub(this, lis).getPromise();
    }

    /**
     * Fire snapshot; a group delegates to its children instead of firing its own
     * @param lis listener
     */
    public void fireSnapshot(MonitoringListener lis) {
        log.debug("%s Fire snapshot %s", this, lis);
        // A group never sends its own cache; its listener gets one SNAPSHOT per child that has
        // data.
        synchronized (this) {
            if (children != null) {
                children.forEach(c -> c.fireSnapshot(lis));
                return;
            }
        }
        // No event is sent while nothing has been published.
        if (cache.size() > 0) {
            lis.onNext(new MonitoringEventImpl(MonitoringEvent.Type.SNAPSHOT, resourceType, resourceKey, cache));
        }
    }

    /**
     * Sets parent
     * @param group parent
     */
    void setParent(PublisherImpl group) {
        this.group = group;
        // Both links are needed: group relays events upward, and children let the group fan out
        // snapshots.
        group.addChild(this);
    }

    /**
     * Adds child
     * @param child child
     */
    private synchronized void addChild(PublisherImpl child) {
        if (log.isDebugEnabled()) {
            log.debug("%s Add child %s", this, child);
        }
        // Stays null for plain resources; a non-null list is what marks a group in fireSnapshot.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * @return string representation
     */
    @Override
    public String toString() {
        return "Publisher{" +
                "resourceType='" + resourceType + '\'' +
                ", resourceKey='" + resourceKey + '\'' +
                ", cache.size=" + cache.size() +
                '}';
    }
}
