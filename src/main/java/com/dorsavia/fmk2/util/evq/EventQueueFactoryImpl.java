/*
 * Hands out one EventQueue per name and caches it in a map, so repeated requests for a name return
 * the same queue. Queue names are prefixed with the context's process id, and an optional
 * EventQueueBuilder customizes how new queues are made. Once dispose has run, the factory refuses
 * new queues and disposes every queue it created.
 */
package com.dorsavia.fmk2.util.evq;

import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.util.Disposeable;

import java.util.Hashtable;
import java.util.Map;

public class EventQueueFactoryImpl
    extends AbstractAPI<EventQueueFactory>
    implements EventQueueFactory, Disposeable
{
    private final static Log log = Logging.get(EventQueueFactoryImpl.class);
    private final Map<String, EventQueue> map = new Hashtable<>();
    private boolean disposed = false;
    private EventQueueBuilder builder;

    public EventQueueFactoryImpl(SOAContext ctx)
    {
        super(ctx, EventQueueFactory.class);
    }

    @Override
    public void init(SOAContext context)
    {
        // Nothing needs setting up, so the API reports ready as soon as init is called.
        fireReady();
    }

    /**
     * Being synchronized, two threads asking for the same name get a single queue. The map key is
     * the plain name, while the queue gets the prefixed one: process id "p1" and name "orders"
     * give a queue named "p1-orders".
     */
    @Override
    public synchronized EventQueue getEventQueue(String name)
    {
        if (disposed)
        {
            throw new IllegalStateException(
                    "Cannot create EventQueue " + ctx.getProcessId() + "-" + 
                    name + ". (factory already disposed)");
        }
        EventQueue q = map.get(name);
        if (q == null)
        {
            map.put(name, q =
                    createQueue(ctx.getProcessId() + "-" + name));
        }
        return q;
    }

    private EventQueue createQueue(String name)
    {
        // Without a builder a plain EventQueue is created; with one, the same builder is set up
        // again for each queue with low latency, the app context and the name.
        if (builder == null)
            return new EventQueue(name);
        // custom builder specified
        return builder
                .lowLatency(true)
                .context(ctx.getAppContext())
                .name(name)
                .get();
    }

    @Override
    public void setBuilder(EventQueueBuilder builder)
    {
        this.builder=builder;
    }
    
    @Override
    public void dispose() throws Exception
    {
        EventQueue[] toDispose;
        // Setting the flag, copying the queues and clearing the map share getEventQueue's lock, so
        // no queue can be added after the copy. The queues themselves are then disposed outside
        // the lock.
        synchronized (this)
        {
            disposed = true;
            toDispose = map.values().toArray(new EventQueue[map.size()]);
            map.clear();
        }
        for (EventQueue queue : toDispose)
        {
            log.debug("Dispose queue: %s", queue);
            queue.dispose(false);
            queue.dispose(true);
        }
    }
}
