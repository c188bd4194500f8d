/*
 * Worker that repeatedly offers every registered stream a tryFlush, counting the streams that
 * flushed bytes in each pass. After two idle passes in a row it waits on the manager's monitor
 * between passes, so a notifyAll on the manager or the timeout resumes polling. The loop ends when
 * getClients throws IllegalStateException after dispose; any other exception also ends it, logged
 * only while the manager is not disposed.
 */
package com.dorsavia.ibus.util.io.cos;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class FlusherThread extends Thread {
    private static final Log log = Logging.get(FlusherThread.class);
    private final FlushManager mgr;
    private final long sleepTime = 1000;
    
    public FlusherThread(FlushManager mgr, int id) {
        super("Flusher_" + id);
        this.mgr = mgr;
        // The thread begins polling as soon as the manager constructs it.
        start();
    }

    @Override
    public void run() {
        try {
            int fail = 0;
            //noinspection InfiniteLoopStatement
            while (true) {
                int nb = iterate();
                if (nb == 0) {
                    ++fail;
                } else {
                    fail = 0;
                }
                // Once fail reaches 2 it stays there until a pass flushes, so every further idle
                // pass waits up to sleepTime ms; e.g. counts 0, 0 trigger a wait and a later count
                // of 3 resets fail.
                if (fail >= 2) {
                    try {
                        synchronized (mgr) {
                            mgr.wait(sleepTime);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop continues.
                        log.debug("interrupted");
                    }
                }
            }
        } catch( IllegalStateException e) {
        } catch (Exception ex) {
            if (!mgr.isDisposed()) {
                log.error(ex, ex);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Flusher thread " + getName() + " exiting.");
        }
    }
    
    private int iterate() {
        ConcurrentOutputStream[] clients = mgr.getClients();
        int flushed = 0;
        for (ConcurrentOutputStream c : clients) {
            try {
                int nb = c.tryFlush();
                if (nb > 0) {
                    ++ flushed;
                    if (log.isDebugEnabled()) {
                        log.debug("Flushed %d bytes", nb);
                    }
                }
            } catch (Exception e) {
                // A failure on one stream is logged and the pass continues with the remaining
                // streams.
                log.error("Error while flushing data in " + c + ": "+ e, e);
            }
        }
        return flushed;
    }
}
