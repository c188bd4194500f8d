/*
 * Snapshot of one activity's state. Every mutator clones the current object, changes the clone and
 * returns it, so a snapshot already handed to listeners does not change under them.
 * ActivityManagerImpl keeps the latest copy and passes each new one to the notifier.
 */
package com.dorsavia.psrv.util.notif.impl;

import com.dorsavia.psrv.util.notif.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityImpl implements Activity, Cloneable {
    private int id;
    private String name;
    private String userId;
    private String status;
    private boolean failed;
    private boolean done;
    private Throwable error;
    private boolean leaveOpen;
    /**
     * Created on the first warning only; null means no warnings, which getWarnings reports as an
     * empty list.
     */
    private ArrayList<String> warns;
    private int stepCount;
    /**
     * Completed steps; the step methods add to it or overwrite it with no check against stepCount.
     */
    private int currentStep;

    public ActivityImpl(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Activity setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isLeaveOpen() {
        return leaveOpen;
    }

    @Override
    public List<String> getWarnings() {
        return warns == null ? Collections.emptyList() : warns;
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }

    @Override
    public int getCurrentStep() {
        return currentStep;
    }

    @Override
    public Activity rejected(Throwable t) {
        ActivityImpl act = copy();
        act.done = true;
        act.failed = true;
        // A throwable with a null message still yields a readable status.
        act.status = t.getMessage() != null ? t.getMessage() : "Failed";
        act.error = t;
        return act;
    }

    @Override
    public Activity success() {
        ActivityImpl act = copy();
        act.done = true;
        act.status = "Done";
        return act;
    }

    @Override
    public Activity success(String message, boolean leaveOpen) {
        ActivityImpl act = copy();
        act.done = true;
        act.status = message;
        act.leaveOpen = leaveOpen;
        return act;
    }

    @Override
    public Activity rename(String message) {
        ActivityImpl act = copy();
        act.name = message;
        return act;
    }

    @Override
    public Activity warn(String message) {
        ActivityImpl act = copy();
        // A null message gives an unchanged copy rather than a null entry in the list.
        if (message != null) act.addWarn(message);
        return act;
    }

	@Override
	public Activity step(String message) {
        ActivityImpl act = copy();
        // Advances by exactly one, e.g. from 2 of 5 to 3 of 5, and makes the message the status.
        act.currentStep++;
        act.status = message;
        return act;
	}

    private void addWarn(String message) {
        if (warns == null) warns = new ArrayList<>();
        warns.add(message);
    }

    @Override
    public Activity progress(String status) {
        ActivityImpl act = copy();
        act.status = status;
        return act;
    }

    /**
     * Object.clone copies every field shallowly; only the warning list is duplicated, so adding a
     * warning to the copy leaves the original's list as it was.
     */
    @Override
    protected ActivityImpl clone() {
        ActivityImpl act;
        try {
            act = (ActivityImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable in practice because the class implements Cloneable; wrapping keeps
            // clone free of a checked exception.
            throw new RuntimeException(e);
        }
        if (warns != null) act.warns = new ArrayList<>(warns);
        return act;
    }

    public ActivityImpl copy() {
        return clone();
    }

    @Override
    public Activity rejected(String message) {
        ActivityImpl act = copy();
        act.done = true;
        act.failed = true;
        act.status = message;
        return act;
    }

    @Override
    public ActivityImpl setStepCount(int stepCount) {
        ActivityImpl act = copy();
        act.stepCount = stepCount;
        return act;
    }

    @Override
    public Activity step(int completedSteps) {
        ActivityImpl act = copy();
        // Relative: with currentStep 3, step(2) leaves 5.
        act.currentStep += completedSteps;
        return act;
    }

    @Override
    public Activity setCompletedSteps(int totalCompletedSteps) {
        ActivityImpl act = copy();
        // Absolute: setCompletedSteps(2) leaves 2 whatever the earlier value was.
        act.currentStep = totalCompletedSteps;
        return act;
    }

    @Override
    public Activity step(int completedSteps, int stepCount, String name) {
        ActivityImpl act = copy();
        // Sets all three values outright; completedSteps is a total here, not an increment as in
        // step(int).
        act.currentStep = completedSteps;
        act.stepCount = stepCount;
        act.status = name;
        return act;
    }
}
