/*
 * Holds an event type and the activity snapshot it refers to; the constructor sets both once and
 * they are only read afterwards.
 */
package com.dorsavia.psrv.util.notif.impl;

import com.dorsavia.psrv.util.notif.Activity;
import com.dorsavia.psrv.util.notif.ActivityEvent;

public class ActivityEventImpl implements ActivityEvent {
    private final Type type;
    private final Activity act;


    public ActivityEventImpl(Type type, Activity act) {
        this.type = type;
        this.act = act;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Activity getActivity() {
        return act;
    }
}
