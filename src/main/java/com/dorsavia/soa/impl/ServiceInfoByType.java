package com.dorsavia.soa.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceLocationSubscriber;
import com.dorsavia.util.Bag;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.OrderedBag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of ServiceInfo for one service type, keyed "type-name", plus the locate subscriptions that
 * receive add and remove events for it.
 */
public class ServiceInfoByType implements Disposeable {
    private final Log log;
    private final String type;
    private final Map<String, ServiceInfo> map = new ConcurrentHashMap<>();
    private final Bag<LocateSubscription> subscriptions = new OrderedBag<>(LocateSubscription.class, 16);
    private final SOAContextImpl ctx;
    private boolean snapshotReceived = false;

    public ServiceInfoByType(SOAContextImpl ctx, String type) {
        this.ctx = ctx;
        // The logger name uses only the text after the last dot; a type without a dot is used
        // whole.
        this.log = Logging.get(ServiceInfoByType.class, ctx.getProcessId() + "-type=" + type.substring(type.lastIndexOf(".") + 1));
        this.type = type;
    }

    /**
     * Add a new ServiceInfo to the cache.
     * This will also trigger a LocateSubscription that may currently be active.
     */
    public void add(ServiceInfo si, ServiceLocationEventImpl e) {
        if (log.isDebugEnabled()) log.debug("Adding %s to %s", si.toXML(), this);
        // The key uses the event's type while get() uses this cache's type, so the two must match
        // for get() to find the entry.
        map.put(e.getServiceType() + "-" + si.getName(), si);
        // Every subscription sees the event; fireIfMatches does the filtering.
        subscriptions.visit((s, ignored) -> s.fireIfMatches(e), null);
    }

    void onSnapshotEnd() {
        // After this, subscribe() ends each new subscriber's snapshot at once instead of
        // requesting a locate.
        snapshotReceived = true;
        subscriptions.visit((s, ignored) -> s.getSubscriber().onSnapshotEnd(), null);
    }

    /**
     * Returns the ServiceInfo for a certain name from the cache.
     */
    public ServiceInfo get(String name) {
        return map.get(type + "-" + name);
    }

    /**
     * Fires a REMOVE event and deletes all ServiceInfos of a process.
     */
    public void clearProcess(String processId) {
        // ConcurrentHashMap allows removal during forEach. Each removed entry fires a removal
        // event (false) to the subscriptions.
        map.forEach((n, s) -> {
            if (s.getProcessId().equals(processId)) {
                map.remove(n);
                ServiceLocationEventImpl e = new ServiceLocationEventImpl(ctx, s, false);
                subscriptions.visit((sub, ignored) -> sub.fireIfMatches(e), null);
            }
        });
    }


    /**
     * Fires an event for each ServiceInfo matching the subscription
     */
    private void fireSnapshot(LocateSubscription subscription) {
        if (log.isDebugEnabled()) log.debug("Firing snapshot to %s: %s", subscription, map);
        ServiceLocationSubscriber sub = subscription.getSubscriber();
        map.forEach((n, s) -> {
            // Snapshot entries are sent as additions (true) and filtered on metadata only.
            if (subscription.matches(s.getServiceMetaData())) {
                sub.onNext(new ServiceLocationEventImpl(ctx, s, true));
            }
        });
    }

    /**
     * Subscribe with pattern. The received events will match the
     * pattern. The current snapshot is fired to the subscriber,
     * followed by <code>onSnapshotEnd</code> once the snapshot is complete.
     */
    public void subscribe(LocateSubscription s) {
        // Registered before the snapshot is fired, so adds from then on are delivered too.
        subscriptions.add(s);

        // Call the subscriber
        s.getSubscriber().onSubscribe(s);
        fireSnapshot(s);
        // end of snapshot
        final ContextLink link = ctx.getLink();
        // With a snapshot already received or a server link, there is nothing remote to wait for.
        if (snapshotReceived || (link != null && link.isServer())) {
            s.getSubscriber().onSnapshotEnd();
        } else if (subscriptions.size() == 1) {
            // A type of "null" locates every type.
            boolean all = String.valueOf(type).equals("null");
            if (link != null && link.isClient()) {
                if (all) link.locateAll();
                else link.locate(type);
            } else {
                // Without a client link no snapshot will arrive, so it ends at once.
                s.getSubscriber().onSnapshotEnd();
            }
        }
    }

    public void remove(LocateSubscription sub) {
        subscriptions.remove(sub);
    }

    @Override
    public String toString() {
        return "ServiceInfoCache{" +
                   "type='" + type + '\'' +
                   ", map=" + map +
                   '}';
    }

    @Override
    public void dispose() throws Exception {
        // Subscribers are dropped without any notification.
        map.clear(); subscriptions.clear();
    }
}
