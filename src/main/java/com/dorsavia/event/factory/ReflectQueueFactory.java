package com.dorsavia.event.factory;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;

import java.util.function.BiFunction;

/**
 * queue implementation with missing at compile time implementation, ergo
 * constructed by reflection
 */
public class ReflectQueueFactory implements QueueFactory {

    private final String fqn;
    private final BiFunction<String, EventQueueBuilder, IEventQueue> factory;

    /**
     * Constructor.
     * 
     * @param fqn
     *            fully qualified name of implementation class
     * @param factory
     *            construction logic by reflection
     */
    public ReflectQueueFactory(String fqn,
            BiFunction<String, EventQueueBuilder, IEventQueue> factory) {
        // The class is not resolved here; fqn is only stored.
        this.fqn = fqn;
        this.factory = factory;
    }

    @Override
    public IEventQueue build(EventQueueBuilder builder) {
        // Each call hands the stored name to the factory, so a missing or incompatible class fails
        // here, at every build, not when this factory is made.
        return factory.apply(fqn, builder);
    }

    /**
     * Gets the fully qualified name of implementation.
     * 
     * @return the fqn
     */
    public String getFqn() {
        return fqn;
    }

    /**
     * Gets the factory logic.
     * 
     * @return the factory
     */
    public BiFunction<String, EventQueueBuilder, IEventQueue> getFactory() {
        return factory;
    }
}
