/*
 * Holds the latest snapshot of one activity and turns each call into a new snapshot sent to the
 * notifier. Non-terminal changes go out through update, while success and reject send the final
 * snapshot through remove. Calls are also written to a Log when one is set via log(Log).
 */
package com.dorsavia.psrv.util.notif.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.psrv.util.notif.Activity;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.notif.ActivityNotifier;

public class ActivityManagerImpl implements ActivityManager {
    private final ActivityNotifier parent;
    /**
     * Replaced on every change, never modified in place; getAct returns the current snapshot.
     */
    private Activity act;
    private Log log;

    public ActivityManagerImpl(ActivityNotifier parent, ActivityImpl act) {
        this.parent = parent;
        this.act = act;
    }

    public Activity getAct() {
        return act;
    }

    private void log(Throwable t) {
        if (log!=null) log.error(t, "%s: failed", act.getName());
    }

    private void log(String fmt, Object...args) {
        if (log!=null) log.info(act.getName() + ": " + fmt, args);
    }

    @Override
    public void reject(Throwable t) {
        log(t);
        // The isDone guard makes only the first terminal call count: a later success or reject,
        // such as the one in ActivityManager.run's finally block, logs but publishes nothing and
        // keeps the first outcome.
        if (!act.isDone()) parent.remove(act = act.rejected(t));
    }
    @Override
    public void success() {
        log("Success");
        if (!act.isDone()) parent.remove(act = act.success());
    }

    @Override
    public void success(String message, boolean doNotDelete) {
        log(message);
        if (!act.isDone()) parent.remove(act = act.success(message, doNotDelete));
    }

    @Override
    public void setStepCount(int stepCount) {
        // This method and the warn and step methods below skip the isDone check, so they still
        // publish updates after the activity has finished.
        parent.update(act = act.setStepCount(stepCount));
    }

    @Override
    public void progress(String format, Object... args) {
        log(format, args);
        // The message is formatted here for the snapshot, while the logger receives the raw format
        // and arguments.
        if (!act.isDone()) parent.update(act = act.progress(String.format(format, args)));
    }

	@Override
	public void progress(String message) {
        if (log!=null) log.info(act.getName() + ": " + message);
        if (!act.isDone()) parent.update(act = act.progress(message));
	}

    @Override
	public void rename(String msg) {
		if (!act.isDone()) parent.update(act = act.rename(msg));
	}
	
	@Override
	public void warn(String format, Object... args) {
		parent.update(act = act.warn(String.format(format, args)));
	}

    @Override
    public void step(String format, Object... args) {
        parent.update(act = act.step(String.format(format, args)));
    }

    @Override
    public void step(int completedSteps) {
        parent.update(act = act.step(completedSteps));
    }

    @Override
    public void setCompletedSteps(int totalCompletedSteps) {
        parent.update(act = act.setCompletedSteps(totalCompletedSteps));
    }

    @Override
    public void step(int completedSteps, int stepCount, String name) {
        parent.update(act = act.step(completedSteps, stepCount, name));
    }

    @Override
    public void reject(String format, Object... args) {
        log("Failed: " + format, args);
        if (!act.isDone()) parent.remove(act = act.rejected(String.format(format, args)));
    }

    @Override
    public void reject(String message) {
        if (log!=null) log.info(act.getName() + ": Failed: " + message);
        if (!act.isDone()) parent.remove(act = act.rejected(message));
    }

    @Override
    public ActivityManager log(Log log) {
        this.log = log;
        return this;
    }
}
