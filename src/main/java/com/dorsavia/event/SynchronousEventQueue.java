/*
 * Stands in for an EventQueue that runs every task at once on the calling thread. It reports
 * itself as always empty and always on its dispatch thread, which is the caller's thread.
 * invokeAndWait ignores its timeout.
 */
package com.dorsavia.event;

public class SynchronousEventQueue extends EventQueue {
    public SynchronousEventQueue() {
        super("SynchronousEventQueue", 1, false, true);
    }

    @Override
    public void execute(Runnable r) {
        if (disposed)
            throw new IllegalStateException("Disposed");
        r.run();
    }

    @Override
    public void sync() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void invokeAndWait(long millis, Runnable runnable) {
        if (disposed)
            throw new IllegalStateException("Disposed");
        execute(runnable);
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public void dispose(boolean hard) {
        disposed = true;
        super.dispose();
    }

    @Override
    public boolean isDispatchThread() {
        return true;
    }

    @Override
    public Thread getDispatchThread() {
        return Thread.currentThread();
    }
}
