/*
 * Adapts an IEventQueue to LagDetector. It watches the queue's dispatch thread, posts test
 * callbacks through invokeLater, reports the queue size and stops once the queue is disposed. The
 * EventQueue constructor casts only so that the call selects the IEventQueue overload.
 */
package com.dorsavia.event;

import com.dorsavia.util.LagDetector;

public class EventQueueLagDetector extends LagDetector {
    private final IEventQueue queue;

    public EventQueueLagDetector(final EventQueue queue, long lagTimeout, long lagStacktrace) {
        this((IEventQueue) queue, lagTimeout, lagStacktrace);
    }

    public EventQueueLagDetector(final IEventQueue queue, long lagTimeout, long lagStacktrace) {
        super(queue.getDispatchThread(), lagTimeout, lagStacktrace);
        this.queue = queue;
        setName("event queue [" + queue.getName() + "]");
    }

    protected int getQueueSize() {
        return queue.size();
    }

    protected boolean mustStop() {
        return queue.isDisposed();
    }

    protected void postRunnable(Runnable testCallback) throws Exception {
        queue.invokeLater(testCallback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '-' + queue.getName();
    }
}
