/*
 * Returns a Queue picked from the requested capacity, the producer and consumer multiplicity and
 * whether JCTools is present, falling back to the JDK's unbounded ConcurrentLinkedQueue.
 */
package com.dorsavia.event;

import com.dorsavia.util.ThirdPartySupport;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jctools.queues.MpmcArrayQueue;
import org.jctools.queues.MpscArrayQueue;
import org.jctools.queues.SpmcArrayQueue;
import org.jctools.queues.SpscArrayQueue;

public class QueueBuilder<T> {
    /**
     * Defaults to 0 when capacity(...) is never called; it is passed as-is to the JCTools
     * constructors.
     */
    private int capacity;
    private boolean multipleConsumers = true;
    private boolean multipleProducers = true;

    public QueueBuilder capacity(int c) {
        this.capacity = c;
        return this;
    }

    public QueueBuilder<T> multipleConsumers(boolean multipleConsumers) {
        this.multipleConsumers = multipleConsumers;
        return this;
    }

    public QueueBuilder<T> multipleProducers(boolean multipleProducers) {
        this.multipleProducers = multipleProducers;
        return this;
    }

    /**
     * @return the best suitable queue (based on params/available libs)
     * */
    public Queue<T> get() {
        // At 500000 or more, or without JCTools, the result is unbounded and the capacity is
        // ignored.
        if (capacity >= 500000 || !ThirdPartySupport.isJcToolsAvailable()) {
            return new ConcurrentLinkedQueue<>();
        }
        // For example, multiple producers and a single consumer give MpscArrayQueue, and single on
        // both sides gives SpscArrayQueue.
        if (multipleProducers) {
            return multipleConsumers
                    ? new MpmcArrayQueue<>(capacity)
                    : new MpscArrayQueue<>(capacity);
        } else {
            return multipleConsumers
                    ? new SpmcArrayQueue<>(capacity)
                    : new SpscArrayQueue<>(capacity);
        }
    }
}
