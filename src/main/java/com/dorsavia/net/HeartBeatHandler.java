package com.dorsavia.net;

import com.dorsavia.timer.Timer;

/**
 * An handler which enable to perform a given procedure with a fixed period, and
 * which takes into accounts when the period has to be restarted according to
 * incoming data.
 */
@Deprecated
public abstract class HeartBeatHandler extends AbstractHeartBeatHandler {

    /**
     * Minimum period for sending hearbeats, in milliseconds.
     */
    public static final long MIN_PERIOD = 100;

    /**
     * Create a new client heartbeat handler using the shared "HeartBeats" timer.
     *
     * @param source Source object for registering timer tasks
     * @param period period, in milliseconds
     * @deprecated use {@link #HeartBeatHandler(Object, long, Timer)} instead.
     */
    @Deprecated
    public HeartBeatHandler(Object source, long period) {
        // The timer is looked up by name, so every handler created this way shares the same
        // "HeartBeats" timer.
        super(source, period, Timer.getInstance("HeartBeats"));
    }

    /**
     * Create a new client heartbeat handler.
     *
     * @param source Source object for registering timer tasks
     * @param period period, in milliseconds
     * @param timer The timer that will be user by this handler.
     */
    @Deprecated
    public HeartBeatHandler(Object source, long period, Timer timer) {
        super(source, period, timer);
    }

    /**
     * Enable or disable heartbeat checks.
     *
     * @param checkEnabled <code>true</code> to enable checks,
     * <code>false</code> to not
     * @deprecated Use {@link #setHeartbeatChecksEnabled(boolean)} instead.
     */
    @Deprecated
    public void setHearbeatChecksEnabled(boolean checkEnabled) {
        // Only delegates. All the behaviour lives in setHeartbeatChecksEnabled.
        setHeartbeatChecksEnabled(checkEnabled);
    }

}
