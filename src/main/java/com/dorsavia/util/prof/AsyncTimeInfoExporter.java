/*
 * Runs TimeInfo export on its own background thread. export() stores the handlers and category on
 * each record and offers it to a bounded queue without blocking, dropping the record when the
 * queue is full. run() takes records off the queue and calls every handler in turn. create()
 * builds the exporter and starts the thread. stop() and dispose() set a volatile flag and
 * interrupt the thread so a blocked take() wakes; records still queued are then cleared and
 * counted as dropped.
 */
package com.dorsavia.util.prof;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AsyncTimeInfoExporter implements TimeInfoExporter, Runnable, Disposeable {
    private static final Log log = Logging.get(AsyncTimeInfoExporter.class);
    private final String name;
    private final ArrayBlockingQueue<TimeInfo> queue;
    private final Thread thread;
    /**
     * Counts records lost to a full queue in export() plus those discarded when run() ends.
     */
    private final AtomicInteger dropped;
    private volatile boolean stop;

    AsyncTimeInfoExporter(String name, Properties props) {
        this.name = name;
        // Queue capacity comes from timeInfoBufferSize (default 65536), so at most that many
        // records wait for the thread.
        this.queue = new ArrayBlockingQueue<TimeInfo>(DPI.TIME_INFO_BUFFER_SIZE.getInt(props));
        this.thread = new Thread(this, "TimeInfoExporter-" + name);
        this.dropped = new AtomicInteger();
    }

    public void run() {
        log.info("started thread for profiler: %s", name);
        while (!stop) {
            try {
                // Blocks until a record arrives; the interrupt sent by stop() ends the wait with
                // InterruptedException, and the loop then re-checks the flag.
                TimeInfo ti = queue.take();
                if (ti.handlers != null) {
                    for (TimeInfoHandler h : ti.handlers) {
                        try {
                            h.handle(ti, ti.category);
                        } catch (Exception e) {
                            log.error(e, e);
                        }
                    }
                    // Clearing marks the record as delivered: if the same TimeInfo object was
                    // queued twice, the second take finds null handlers and only logs it at debug
                    // level.
                    ti.category = null;
                    ti.handlers = null;
                } else if (log.isDebugEnabled())
                    log.debug("already exported TimeInfo: %s", ti);
            } catch (InterruptedException e) {
                log.info("interrupted");
            } catch (Exception e) {
                log.error(e, e);
            } catch (Throwable t) {
                log.error(t, t);
                // Errors other than Exception end the loop after logging, so the thread stops and
                // the queue is drained below.
                stop = true;
            }
        }

        // Example: 3 records left in the queue after 10 earlier drops gives a warning of 13
        // dropped.
        int size = queue.size();
        if (size > 0) {
            queue.clear();
            log.warn("dropped %d TimeInfos", dropped.addAndGet(size));
        }
        log.info("stopped thread for profiler: %s", name);
    }

    public void start() {
        thread.start();
    }

    public void export(TimeInfo ti, TimeInfoHandler[] handlers, String category) {
        ti.category = category;
        ti.handlers = handlers;
        if (!queue.offer(ti)) {
            // Drops are not logged one by one; a warning appears only at the 1000th, 2000th and
            // later multiples.
            if (dropped.incrementAndGet() % 1000 == 0)
                log.warn("dropped %d TimeInfos", dropped.get());
        }
    }

    public void stop(boolean join) {
        // The flag is set before the interrupt so the woken loop sees it and exits instead of
        // waiting again.
        stop = true;
        thread.interrupt();
        if (join) {
            try {
                // Waits until run() has finished, including clearing and counting any leftover
                // records.
                thread.join();
            } catch (InterruptedException e) {
                log.warn("interrupted while waiting for " + this + " to stop");
            }
        }
    }

    @Override
    public String toString() {
        return thread.getName();
    }

    public void dispose() {
        stop(true);
    }

    public static AsyncTimeInfoExporter create(String name, Properties props) {
        AsyncTimeInfoExporter exporter = new AsyncTimeInfoExporter(name, props);
        exporter.start();
        return exporter;
    }
}
