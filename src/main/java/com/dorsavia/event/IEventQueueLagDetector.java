/*
 * Binds an IEventQueue to AbstractLagDetector, which is driven by an LLTimer. Test callbacks go
 * through invokeLater, size comes from the queue, and it stops once the queue is disposed.
 * EventQueueBuilder.get creates it with a shared timer.
 */
package com.dorsavia.event;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.AbstractLagDetector;

public class IEventQueueLagDetector extends AbstractLagDetector {
    private final IEventQueue queue;

    public IEventQueueLagDetector(final IEventQueue queue, long lagTimeout, long lagStacktrace, LLTimer timer) {
        super(queue.getDispatchThread(), lagTimeout, lagStacktrace, timer);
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
