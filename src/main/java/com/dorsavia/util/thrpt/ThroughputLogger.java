/*
 * Samples throughput counters on one background thread. Each `ThroughputLoggerAdapter` is added
 * with `register`. The loop started by `start` calls `iterate()` on every registered adapter, then
 * sleeps `scanPeriod` ms on the shared `TimeProvider`. An adapter whose `isAlive()` turns false
 * removes itself through `unregister` from inside that loop. `get(ctx)` gives one logger per
 * application context, built with a 1000 ms period and already started. `dispose` stops the loop
 * and waits briefly for the thread to end.
 */
package com.dorsavia.util.thrpt;

import com.dorsavia.util.Check;
import com.dorsavia.util.ConcurrentList;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.SimpleThreadFactory;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

public class ThroughputLogger implements Runnable, Disposeable {
    private static final SimpleThreadFactory TF = new SimpleThreadFactory("THROUGHPUT", true);

    /**
     * Adapters may call `unregister` from inside `iterate()`, so this list can change while `run`
     * is walking it.
     */
    private final ConcurrentList<ThroughputLoggerAdapter> adapters = new ConcurrentList<>();

    /**
     * Adapters divide their log period by this value once, in their constructor, so changing it
     * later does not rescale adapters that already exist.
     */
    private long scanPeriod;

    private final TimeProvider time;

    private Thread thread;

    /**
     * Volatile so the sampling thread sees the flag that `dispose` sets from another thread.
     */
    private volatile boolean disposed;

    public ThroughputLogger(long scanPeriod, TimeProvider time) {
        this.scanPeriod = scanPeriod;
        this.time = time;
    }

    @Override
    public void run() {
        while (!disposed) {
            for (ThroughputLoggerAdapter adapter : adapters.getList()) {
                adapter.iterate();
            }
            // The interrupt sent by `dispose` lands here. It is swallowed on purpose so the loop
            // re-checks `disposed` and exits.
            try {
                time.sleep(scanPeriod);
            } catch (InterruptedException ie) {
            }
        }
    }

    public void start() {
        // A logger can be started only once; a second call throws instead of starting another loop
        // over the same adapters.
        if (thread == null) {
            thread = TF.newThread(this);
            thread.start();
        } else {
            throw new RuntimeException("Already started");
        }
    }

    public void register(ThroughputLoggerAdapter adapter) {
        adapters.add(Check.notNull(adapter));
    }

    public void unregister(ThroughputLoggerAdapter adapter) {
        adapters.remove(adapter);
    }

    public void dispose() throws Exception {
        // The flag is set before the interrupt so that the woken loop sees it and ends, rather
        // than going back to sleep.
        disposed = true;
        if (thread != null) {
            thread.interrupt();
            // Waits at most 1000 ms for the loop to finish and does not report whether it did.
            thread.join(1000);
        }
    }

    /***
     * @deprecated  
     * @return ThroughputLogger instance for current application context.
     */
    @Deprecated
    public static ThroughputLogger getDefault() {
        return get(AppContextUtils.getCurrentContext(true));
    }

    /**
     * @param ctx
     * @return ThroughputLogger instance for the context.
     */
    public static ThroughputLogger get(AppContext ctx) {
        // The factory builds a logger with a 1000 ms scan period that shares the context's time
        // provider, and starts its thread before handing it back.
        return ctx.getOrCreate(ThroughputLogger.class, () -> {
            TimeProvider timeProvider = SharedTimeProvider.get(ctx);
            ThroughputLogger tl = new ThroughputLogger(1000, timeProvider);
            tl.start();
            return tl;
        });
    }

    public TimeProvider getTimeProvider() {
        return time;
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public long getAliveCount() {
        // Counts only adapters that report alive. Dead adapters that have not yet been scanned,
        // and so not yet removed, are excluded.
        return adapters.getList().stream().filter(ThroughputLoggerAdapter::isAlive).count();
    }
}
