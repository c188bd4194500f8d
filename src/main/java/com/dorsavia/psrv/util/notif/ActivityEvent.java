/*
 * Pairs an activity snapshot with what happened to it; the static factories build INSERT, UPDATE
 * and DELETE events without callers naming ActivityEventImpl.
 */
package com.dorsavia.psrv.util.notif;

import com.dorsavia.psrv.util.notif.impl.ActivityEventImpl;

public interface ActivityEvent {
    public enum Type { INSERT, UPDATE, DELETE }

    Type getType();
    Activity getActivity();

    static ActivityEvent add(Activity act) {
        return new ActivityEventImpl(ActivityEvent.Type.INSERT, act);
    }

    static ActivityEvent update(Activity act) {
        return new ActivityEventImpl(ActivityEvent.Type.UPDATE, act);
    }

    static ActivityEvent delete(Activity act) {
        return new ActivityEventImpl(ActivityEvent.Type.DELETE, act);
    }
}
