package com.dorsavia.util;

import com.dorsavia.TimerPI;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A JVM global Timer which MUST only be used if absolutely required and
 * if the user can guarantee that all scheduled tasks will complete.
 */
public class SharedJdkTimer
{
    private final static Log log = Logging.deferred(SharedJdkTimer.class);

    /**
     * Holds null until the first get, and again after dispose.
     */
    private static AtomicReference<Timer> timer = new AtomicReference<Timer>(null);

    /**
     * Purge period in milliseconds, used both as the first delay and as the repeat interval.
     */
    private static long PURGE_PERIOD = TimerPI.SHARED_JDK_TIMER_PURGE_PERIOD.getDuration();

    public static Timer get()
    {
        // The daemon Timer does not keep the JVM alive. The purge task drops cancelled tasks,
        // which otherwise stay in the queue until their scheduled time.
        Timer tmr = timer.get();
        if (tmr != null) return tmr;

        // create Timer and enable purge task
        Timer t = new Timer("SharedTimer", true);
        t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.purge();
                }
            }, PURGE_PERIOD, PURGE_PERIOD);

        // Another thread set its timer first: this one is cancelled so that its thread ends.
        if (!timer.compareAndSet(null, t)) {
            t.cancel();
            return get();
        }
        log.info("timer will be purged every %d ms", PURGE_PERIOD);
        return t;
    }

    public static void dispose()
    {
        // Clearing the reference lets a later get create a fresh timer, since a cancelled Timer
        // rejects new tasks.
        Timer t = timer.getAndSet(null);
        if (t != null) t.cancel();
    }
}
