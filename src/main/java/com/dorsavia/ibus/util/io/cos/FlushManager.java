/*
 * Keeps the set of ConcurrentOutputStreams to flush and a pool of FlusherThreads, started in the
 * constructor, that poll it. Changes go to a list guarded by this monitor and are republished as a
 * volatile array snapshot that the threads read without locking. Disposal marks the manager
 * disposed, empties it, wakes waiting threads so their next getClients call throws, then waits
 * briefly for each thread to end.
 */
package com.dorsavia.ibus.util.io.cos;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;

import java.util.ArrayList;

public class FlushManager implements Disposeable {
    private static final Log log = Logging.get(FlushManager.class);
    private final ArrayList<ConcurrentOutputStream> list = new ArrayList<>();
    /**
     * Rebuilt under the lock on every change, so readers always see a complete array.
     */
    private volatile ConcurrentOutputStream[] array = new ConcurrentOutputStream[0];
    private volatile boolean disposed;
    private final FlusherThread[] threads;
    
    public FlushManager(int nbThread) {
        if (nbThread < 1) {
            throw new IllegalArgumentException("Need at least one flusher thread");
        }
        log.info("Starting " + nbThread + " threads for async flush.");
        threads = new FlusherThread[nbThread];
        for (int i=0; i < nbThread; i ++) {
            threads[i] = new FlusherThread(this,i);
        }
    }
    
    public ConcurrentOutputStream[] getClients() {
        if (disposed) {
            throw new IllegalStateException("Disposed.");
        }
        return array;
    }
    
    public synchronized void addClient(ConcurrentOutputStream client) {
        // Duplicates are allowed: a stream added twice is polled twice per pass, and removeClient
        // drops one entry.
        list.add(client);
        array = list.toArray(new ConcurrentOutputStream[0]);
    }
    
    public synchronized void removeClient(ConcurrentOutputStream client) {
        list.remove(client);
        array = list.toArray(new ConcurrentOutputStream[0]);
    }
    
    @Override
    public void dispose() {
        synchronized (this) {
            this.disposed = true;
            list.clear();
            array = null;
            notifyAll();
        }
        if (log.isDebugEnabled()) {
            log.debug("Waiting for " + threads.length + " flusher threads to die.");
        }
        for (FlusherThread th : threads) {
            try {
                // Each thread gets up to one second; an interrupt moves on to the next.
                th.join(1000);
                if (th.isAlive()) {
                    log.warn("Flusher thread not dead after 1s: " + th);
                }
            } catch (InterruptedException e) {}
        }
        if (log.isDebugEnabled()) {
            log.debug("done");
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
