/*
 * Null-object TimeInfo that Profiler.getInfo returns for calls skipped by the sampling period:
 * canLog answers false and every recording method and setter override does nothing.
 */
package com.dorsavia.util.prof;

public class DisabledTimeInfo extends TimeInfo {
    /**
     * One shared instance serves all skipped calls, since it never keeps any state.
     */
    public static final TimeInfo INSTANCE = new DisabledTimeInfo();

    @Override
    public boolean canLog(Object initiator) {
        return false;
    }

    @Override
    public void addTimestamp(CheckPoint checkpoint) {
    }

    @Override
    public void addTimestamp(CheckPoint checkpoint, long time, long nanos) {
    }

    @Override
    public void addTimestamp(Timestamp ts) {
    }

    @Override
    public void addTimestampForce(CheckPoint checkpoint) {
    }

    @Override
    public void setInitiator(Object initiator) {
    }

    @Override
    public void setId(int id) {
    }

    @Override
    public void setIdL(long id) {
    }

    @Override
    public void setContext(Object context) {
    }
}
