/*
 * Test variant of AsyncLogger with its own listener list: each message is queued for printing as
 * in the parent and also passed at once, on the calling thread, to the factory's fire with this
 * logger's listeners, or null when none subscribed.
 */
package com.dorsavia.logging.impl.async;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.LogListener;

import java.util.concurrent.Executor;

public class AsyncTestLogger extends com.dorsavia.logging.impl.async.AsyncLogger {
    // used for test
    private volatile EventListenerList<LogListener> listeners;

    public AsyncTestLogger(AsyncLoggerFactory factory, Executor queue, LogPrinter printer, String category, int level) {
        super(factory, queue, printer, category, level);
    }

    @Override protected void writeMsg(int level, Object msg, Throwable t) {
        AsyncLogEvent e = new AsyncLogEvent(this, level, msg, t, Thread.currentThread());
        queue.execute(e);
        // also notify listeners with the LogEvent
        factory.fire(listeners != null ? listeners.getListenerList() : null, e);
    }

    // SUBSCRIBE

    @Override
    public synchronized void subscribe(LogListener listener) {
        if (listeners == null)
            listeners = new EventListenerList<>(LogListener.class);
        listeners.add(listener);
    }
    @Override
    public synchronized void unsubscribe(LogListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }
}
