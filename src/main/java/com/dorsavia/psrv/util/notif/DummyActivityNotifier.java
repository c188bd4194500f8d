/*
 * Tracks nothing and sends no events: every manager it returns is ActivityManager.DUMMY, and
 * listeners, updates and removals are dropped.
 */
package com.dorsavia.psrv.util.notif;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;

public class DummyActivityNotifier implements ActivityNotifier {

	@Override
	public void addListener(ActivityListener listener) {
		// nothing
	}

	@Override
	public ActivityManager start(String s, Object... args) {
		return ActivityManager.DUMMY;
	}

    /**
     * The consumer is not called here, whereas ActivityNotifierImpl runs it before returning.
     */
    @Override
    public ActivityManager start(String name, ThrowingConsumer<ActivityManager> func) {
        return ActivityManager.DUMMY;
    }

    @Override
	public ActivityManager startProgress(int nbSteps, String name, Object... args) {
		return ActivityManager.DUMMY;
	}

	/**
	 * The work still runs, only against the no-op manager, so callers get the same result they
	 * would with a real notifier.
	 */
	@Override
	public <T> T function(String name, ThrowingFunction<ActivityManager, T> func) {
		return func.apply(ActivityManager.DUMMY);
	}

	@Override
	public void run(String name, ThrowingRunnable runnable) {
       runnable.run();
	}

    @Override
    public void run(String name, ThrowingConsumer<ActivityManager> runnable) {
        runnable.accept(ActivityManager.DUMMY);
    }

    @Override
	public void remove(Activity progress) {
	}

	@Override
	public void update(Activity progress) {
		// nothing
	}
}
