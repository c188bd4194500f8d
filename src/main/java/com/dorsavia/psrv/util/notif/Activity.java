/*
 * Read-only view of a tracked activity plus mutators that each return an Activity carrying the
 * change; in ActivityImpl every mutator returns a modified copy and leaves the receiver untouched.
 */
package com.dorsavia.psrv.util.notif;

import java.util.List;

public interface Activity {
    int getId();

    String getName();

    String getStatus();

    String getUserId();

    boolean isFailed();

    boolean isDone();

    boolean isLeaveOpen();

    List<String> getWarnings();

    /**
     * Only a positive step count makes an activity a progress bar; zero or a negative count means
     * a plain status activity.
     */
    default boolean isProgressBar() {
        return getStepCount() > 0;
    }

    int getStepCount();

    int getCurrentStep();

    Activity rejected(Throwable t);

    Activity rejected(String message);

    Activity success();

    Activity success(String message, boolean leaveOpen);

    Activity progress(String message);

    Activity rename(String message);

    Activity warn(String message);

    Activity step(String message);

    Activity setStepCount(int count);

    Activity step(int completedSteps);

    Activity setCompletedSteps(int totalCompletedSteps);

    Activity step(int completedSteps,  int stepCount, String name);

    Activity setUserId(String userId);
}
