package com.dorsavia.event.factory;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;

/**
 * Factory for event queues
 */
public interface QueueFactory {
    /**
     * Constructs the Queue
     */
    IEventQueue build(EventQueueBuilder builder);
}
