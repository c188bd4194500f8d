/*
 * Deprecated abstract lag detector whose constructors only choose the timer passed to
 * AbstractLagDetector along with the thread, timeout and period. The timer can be an explicit
 * Timer or LLTimer, a shared timer per AppContext, or a process-wide static shared timer. A main
 * method gives a manual console check built on an event queue.
 */
package com.dorsavia.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueLagDetector;
import com.dorsavia.timer.Timer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.appctx.AppContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@Deprecated
public abstract class LagDetector extends AbstractLagDetector {

    public LagDetector(Thread defaultThread, long timeout, long period) {
        this(defaultThread, timeout, period, getStaticTimer());
    }

    private static LLTimer TIMER;
    private static int COUNT;

    /**
     * The static timer is fetched again while TIMER is null or COUNT is below 3. COUNT only
     * increments once TIMER is set, so calls one through four each call SharedTimer.getInstance
     * and later calls reuse the cached instance.
     */
    private static LLTimer getStaticTimer() {
        if (TIMER == null || COUNT++ < 3) {
            TIMER = SharedTimer.getInstance("LAGDETECT");
        }
        return TIMER;
    }

    public LagDetector(Thread defaultThread, long timeout, long period, Timer timer) {
        super(defaultThread, timeout, period, timer);
    }

    public LagDetector(Thread defaultThread, long timeout, long period, LLTimer timer) {
        super(defaultThread, timeout, period, timer);
    }

    public LagDetector(Thread defaultThread, long timeout, long period, AppContext ctx) {
        super(defaultThread, timeout, period, SharedTimer.get(ctx, "LAGDETECT", 500));
    }

    /**
     * Manual check: each number typed makes the queue thread sleep that many milliseconds, so lag
     * can be provoked on demand. Input that is not a number prints a message and the loop goes on;
     * it exits when standard input ends.
     */
    public static void main(String[] args) {

        EventQueue q = new EventQueue();
        final EventQueueLagDetector ld = new EventQueueLagDetector(q, 200, 100);
        ld.detectDeadlocks(2000);
        ld.start();

        final BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.println("Sleep (ms):");
            try {
                final String line = r.readLine();
                if (line == null) {
                    return;
                }
                // The parsed value is final so the anonymous task below can capture it.
                final long dur = Long.parseLong(line);
                q.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        TimeUtils.sleep(dur);
                    }
                });
            }
            catch (Exception ex) {
                System.out.println("Duh!!");
            }
        }
    }
}
