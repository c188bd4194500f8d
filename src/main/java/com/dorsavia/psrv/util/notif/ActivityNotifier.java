/*
 * Creates activities and broadcasts their changes to listeners. The start variants hand back a
 * manager, while function and run wrap a block of work so it is finished or rejected
 * automatically; managers call update and remove to publish new snapshots.
 */
package com.dorsavia.psrv.util.notif;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;

public interface ActivityNotifier {
    void addListener(ActivityListener listener);
    ActivityManager start(String name, Object... args);
    ActivityManager start(String name, ThrowingConsumer<ActivityManager> func);
    ActivityManager startProgress(int nbSteps, String name, Object... args);
    <T> T function(String name, ThrowingFunction<ActivityManager, T> func);
    void run(String name, ThrowingRunnable runnable);
    void run(String name, ThrowingConsumer<ActivityManager> runnable);
    void remove(Activity progress);
    void update(Activity progress);
}
