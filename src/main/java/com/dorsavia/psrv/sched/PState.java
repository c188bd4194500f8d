/*
 * Two-valued up/down state that converts from a boolean and can be inverted; for example,
 * of(true).invert() is DOWN.
 */
package com.dorsavia.psrv.sched;

public enum PState {
    UP, DOWN;

    public boolean isUp() {
        return this == UP;
    }

    public boolean isDown() {
        return this == DOWN;
    }

    public PState invert() {
        return isUp() ? DOWN : UP;
    }

    public static PState of(boolean up) {
        return up ? UP : DOWN;
    }
}
