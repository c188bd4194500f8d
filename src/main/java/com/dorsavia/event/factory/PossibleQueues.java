/*
 * Lists the event queue implementations that can be picked by name. Each one is paired with a
 * QueueFactory that turns an EventQueueBuilder into an IEventQueue. The first two are built
 * through ReflectQueueFactory from a fully qualified class name, so their classes are only
 * resolved when create runs. The two polling queues are constructed directly. create logs which
 * queue was chosen and hands the builder to the stored factory.
 */
package com.dorsavia.event.factory;

import com.dorsavia.event.AbstractEventQueue;
import com.dorsavia.event.DefaultPollingEventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.util.SimpleThreadFactory;
import com.dorsavia.util.concurrent.jctools.JCTPollingEventQueue;

import java.util.concurrent.ThreadFactory;

/**
 * known event queue implementations
 */
public enum PossibleQueues {

    D_EVENT_QUEUE("DEventQueue", //
            new ReflectQueueFactory("com.dorsavia.util.concurrent.disruptor.DEventQueue", (fqn, builder) -> {
                // Falls back to a SimpleThreadFactory named after the queue when the builder has
                // no thread factory of its own.
                ThreadFactory fac = builder.getThreadFactory();
                if (fac == null) {
                    fac = new SimpleThreadFactory(builder.getName(), false);
                }
                // the disruptor needs a power of two capacity
                if (Integer.bitCount(builder.getCapacity()) != 1) {
                    // bitCount is 1 only when exactly one bit is set: a capacity of 1024 passes,
                    // while 1000 (six set bits) is replaced. The logger is reached through
                    // getLogger() because log is declared after the constants.
                    getLogger().warn("Invalid capacity for disruptor, forcing to 2147483647");
                    // The reassigned builder is the one whose capacity is read by the construct
                    // call below.
                    builder = builder.capacity(Integer.MAX_VALUE);
                }
                return (IEventQueue) ReflectUtils.construct(fqn, //
                        builder.getName(), //
                        builder.getCapacity(), //
                        fac, //
                        builder.isDaemon(), //
                        builder.isLowLatency() //
                );
            })), //
    LEGACY_EVENT_QUEUE("EventQueue", //
            new ReflectQueueFactory("com.dorsavia.event.EventQueue", (fqn, builder) -> {
                // Gets name, capacity, a literal false and the daemon flag; the thread factory and
                // low-latency setting are not passed.
                IEventQueue queue = (IEventQueue) ReflectUtils.construct(fqn, //
                        builder.getName(), //
                        builder.getCapacity(), //
                        false, //
                        builder.isDaemon() //
                );
                // The cast requires the loaded class to extend AbstractEventQueue, and the latency
                // wrapper is attached only after construction.
                if (builder.isEnableLatencyMonitoring()) {
                    ((AbstractEventQueue) queue).setRunnableWrapper(builder
                            .createLatencyWrapper());
                }
                return queue;
            })), //
    /**
     * Only name, capacity and daemon flag reach the polling queues; thread factory, low-latency
     * and latency monitoring settings are not applied.
     */
    JCT_POLLING("JCTPolling", builder -> new JCTPollingEventQueue(builder.getName(),
            builder.getCapacity(), builder.isDaemon())), //
    DEFAULT_POLLING("DefaultPolling", builder -> new DefaultPollingEventQueue(builder.getName(),
            builder.getCapacity(), builder.isDaemon())); //

    private static final String FQN_D_EVENT_QUEUE = "com.dorsavia.util.concurrent.disruptor.DEventQueue";
    private static final String FQN_LEGACY_EVENT_QUEUE = "com.dorsavia.event.EventQueue";
    private static final Log log = Logging.deferred(PossibleQueues.class);

    public static Log getLogger() {
        return log;
    }

    private final String name;
    private final QueueFactory constructor;

    private PossibleQueues(final String name, final QueueFactory constructor) {
        this.name = name;
        this.constructor = constructor;
    }

    /**
     * constructs that queue.
     */
    public IEventQueue create(final EventQueueBuilder builder) {
        log.debug("%s, Using %s queue", builder.getName(), name);
        return constructor.build(builder);
    }

}
