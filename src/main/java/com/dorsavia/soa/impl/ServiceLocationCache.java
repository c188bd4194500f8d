/*
 * Keeps the known service locations and the subscribers waiting on them, grouped by service type,
 * and routes each change through the event queue. Each type gets its own ServiceInfoByType bucket
 * in a concurrent map keyed by the type string. The key "null" is a catch-all bucket that receives
 * every added service, so locateAll can watch all types. add, locate, cancel, onSnapshotEnd and
 * onProcessDown only hand work to queue.testInvokeLater, while getServiceInfo reads the map
 * directly and dispose empties it without using the queue.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceLocationSubscriber;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServiceLocationCache implements Disposeable
{
    private final static Log log = Logging.get(ServiceLocationCache.class);

    /**
     * Buckets are created on demand by getServiceInfoByType and are removed only by dispose.
     */
    private final ConcurrentMap<String, ServiceInfoByType> byType = new ConcurrentHashMap<>();
    private EventQueue queue;
    private SOAContextImpl ctx;

    public ServiceLocationCache(EventQueue queue, SOAContextImpl ctx)
    {
        this.queue = queue;
        this.ctx = ctx;
    }

    public void onProcessDown(final String processId)
    {
        // Every bucket, the "null" catch-all included, is told to drop the entries of the process
        // that went down.
        queue.testInvokeLater(() -> byType.forEach((t, info) -> info.clearProcess(processId)));
    }

    public ServiceInfo getServiceInfo(String type, String name)
    {
        ServiceInfoByType c = byType.get(type);

        return c == null ? null : c.get(name);
    }

    private ServiceInfoByType getServiceInfoByType(String type)
    {
        // computeIfAbsent creates the bucket atomically, so two racing calls for one type share a
        // single bucket.
        return byType.computeIfAbsent(type, t -> new ServiceInfoByType(ctx, t));
    }

    public void add(final ServiceInfo info)
    {
        // One event object is built outside the queued task and shared by both buckets it is added
        // to.
        final ServiceLocationEventImpl e = new ServiceLocationEventImpl(ctx, info, true);
        queue.testInvokeLater(() -> {
            // All types, as used by locateAll
            getServiceInfoByType("null").add(info, e);
            // Per service type::name
            getServiceInfoByType(info.getType()).add(info, e);
        });
    }

    public void onSnapshotEnd(final String type)
    {
        queue.testInvokeLater(() -> getServiceInfoByType(type).onSnapshotEnd());
    }

    public Subscription locateAll(final ServiceLocationSubscriber subscriber)
    {
        return locate("null", subscriber, null);
    }

    /**
     * Locates registered services.
     *
     * @param type       Class name of interface implemented by all services to locate
     */
    public Subscription locate(final String type, final ServiceLocationSubscriber subscriber, final Properties meta)
    {
        // Null is refused because the type becomes a map key; locateAll passes the string "null",
        // not a null reference.
        if(type == null)
        {
            throw new NullPointerException();
        }

        if(log.isDebugEnabled())
            log.debug("locate(%s, %s, %s)", type, subscriber, meta);
        final LocateSubscription s = new LocateSubscription(this, type, subscriber, meta);
        queue.testInvokeLater(() -> {getServiceInfoByType(type).subscribe(s);});
        return s;
    }

    public void cancel(final LocateSubscription sub, final String type)
    {
        // String.valueOf turns a null type into "null", the same key under which locateAll
        // subscriptions were registered.
        queue.testInvokeLater(() -> getServiceInfoByType(String.valueOf(type)).remove(sub));
    }

    @Override
    public void dispose() throws Exception
    {
        // Buckets are disposed while still held by the map, and only then is the map cleared.
        Dispose.dispose(byType.values());
        byType.clear();
    }
}
