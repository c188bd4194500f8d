package com.dorsavia.netutils.ioread;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.LagDetector;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public  final class AsyncBuffer extends AbstractBuffer implements Runnable {

    private static final Log log = Logging.get(AsyncBuffer.class);
    private static final long WAIT_TIMEOUT = 1000;
    private final AtomicBoolean notified = new AtomicBoolean();

    private final EventQueue queue;

    public AsyncBuffer(int capacity, ReaderListener listener, EventQueue queue) {
        super(capacity, listener);
        this.queue = queue;
    }

    @Override
    protected void notifyData() {
        // The flag keeps at most one run() queued on the EventQueue.
        if (notified.compareAndSet(false, true)) {
                queue.invokeLater(this);
        }
    }

    @Override
    protected synchronized void prepareExtraBuffer() {
        super.prepareExtraBuffer();
        // Wakes a filler waiting in waitForBuffer now that room exists.
        notify();
    }

    @Override
    protected  void allDataDispatched() {
        synchronized (this) {
            notify();
        }
    }

    private synchronized void waitForBuffer() {
        try {
                queue.invokeLater(this);
            // The 1 s timeout covers a notify that fired before this wait started.
            wait(WAIT_TIMEOUT);//just in case we would miss a notify
            resetIfRead();
            // buffer is full, we HAVE to call the listener! Even if there is nothing to read...
            if (remainingSize() == 0) {
                log.warn("Buffer not available after " + WAIT_TIMEOUT + "ms. Wake up. " + getDebugInfo());
                StringBuilder s = new StringBuilder();
                LagDetector.logStacks(s, queue.getDispatchThread(), false);
                log.warn("Dumping stack of dispatch thread [%s]: %s", queue.getDispatchThread().getName(), s);
                queue.invokeLater(this);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted");
        }
    }

    @Override
    protected void bufferFull() {
        waitForBuffer();
    }

    @Override
    public void run( ) {
            notified.set(false);
            dispatch();
            // The flag is cleared before dispatching, so data appended from here on queues
            // another run. Comparing end dispatches again if more data is already there.
            int oldEnd = end;
                if (end > oldEnd) {
                    dispatch();
                }
    }

    @Override
    public Executor getQueue() {
        return queue;
    }


}
