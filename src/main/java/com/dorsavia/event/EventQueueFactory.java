/*
 * Keeps a registry of named factories, each owning lazily created EventQueues keyed by a prefixed
 * name, with a lag detector started for every new queue. sync() and syncAll() work on array
 * snapshots, so they never hold a lock while waiting on a queue. dispose() disposes the factory's
 * queues.
 */
package com.dorsavia.event;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.StringUtils;

import java.util.HashMap;

public final class EventQueueFactory implements Disposeable {
    /**
     * Serves null, empty and "default" ids. It is never put in FACTORIES, so syncAll does not
     * reach it.
     */
    private static final EventQueueFactory DEFAULT = new EventQueueFactory("");
    private static final HashMap<String, EventQueueFactory> FACTORIES = new HashMap<>();
    private final String pfx, defQueueName;
    private final HashMap<String, EventQueue> map = new HashMap<>();
    private final Log log;

    public synchronized static EventQueueFactory get(String id) {
        if (id == null || id.length() == 0 || "default".equals(id)) return DEFAULT;
        EventQueueFactory fac = FACTORIES.get(id);
        if (fac == null) FACTORIES.put(id, fac = new EventQueueFactory(id));
        return fac;
    }

    private EventQueueFactory(String pfx) {
        // An empty prefix stays empty; "foo" becomes "foo-", so queue "bar" is stored as
        // "foo-bar".
        this.pfx = pfx.length() == 0 ? pfx : (pfx + '-');
        this.defQueueName = StringUtils.capitalize(pfx) + "DeftQueue";
        this.log = Logging.get(EventQueueFactory.class, pfx);
    }

    public synchronized EventQueue getQueue(String id) {
        // Null, empty and "default" all map to the factory's default queue name, without the "-"
        // prefix.
        if (id == null || id.length() == 0 || "default".equals(id)) id = defQueueName;
        else id = pfx + id;
        EventQueue result = map.get(id);
        if (result == null) {
            map.put(id, result = new EventQueue(id, Integer.MAX_VALUE));
            // Started once, when the queue is first created. The factory keeps no reference to the
            // detector.
            new EventQueueLagDetector(result, 2000, 20000).start();
        }
        return result;
    }

    public EventQueue getDefaultQueue() {
        return getQueue(null);
    }

    /**
     * A copy, so sync can iterate without the lock while other threads add queues.
     */
    private synchronized EventQueue[] getQueues() {
        return map.values().toArray(new EventQueue[0]);
    }

    private synchronized static EventQueueFactory[] getFactories() {
        return FACTORIES.values().toArray(new EventQueueFactory[0]);
    }

    public void sync() {
        for (EventQueue queue : getQueues()) {
            log.info("Syncing with %s", queue);
            // Syncing from a queue's own dispatch thread would wait on itself, so that queue is
            // skipped.
            if (queue.isDispatchThread()) {
                if (log.isDebugEnabled())
                    log.debug("Not syncing %s as we are in its thread.", queue);
                continue;
            }
            queue.sync();
        }
    }

    public static void syncAll() {
        for (EventQueueFactory factory : getFactories()) {
            factory.sync();
        }
    }

    public synchronized void dispose() {
        Dispose.dispose(map.values());
    }
}
