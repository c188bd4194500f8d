package com.dorsavia.fmk2.util.evq;

import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;

/**
 * Factory API to create {@link EventQueue} instances.
 */
public interface EventQueueFactory extends API<EventQueueFactory>
{
    /**
     * Returns the context's factory, creating an EventQueueFactoryImpl on first use. A builder set
     * later affects only queues created after that.
     */
    static EventQueueFactory get(SOAContext ctx)
    {
        return ctx.getOrAddAPI(EventQueueFactory.class, EventQueueFactoryImpl.class);
    }

    /**
     * Gets or creates a new {@link EventQueue} with the given name.
     * @param name the name of the queue to create
     * @return a new or existing {@link EventQueue}
     */
    EventQueue getEventQueue(String name);
    
    /**
     * Specify an {@link EventQueueBuilder} to customize the
     * {@link EventQueue} instances created by this factory.
     * @param builder
     */
    void setBuilder(EventQueueBuilder builder);
}
