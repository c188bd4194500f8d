/*
 * Holds what every buffer shares: the listener given at construction, the reader set later, and
 * the timestamp switch together with the wall-clock and nano times that subclasses record when
 * data arrives.
 */
package com.dorsavia.netutils.ioread;

public abstract class AbstractBuffer0 implements DataBuffer {
    protected final ReaderListener listener;
    protected InputReader reader;
    protected boolean enableTimestamps;
    protected long millis, nanos;

    public AbstractBuffer0(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void setReader(InputReader reader) {
        this.reader = reader;
    }

    @Override
    public void setEnableTimestamps(boolean b) {
        enableTimestamps = b;
    }

    @Override
    public long getMillis() {
        return millis;
    }

    @Override
    public long getNanos() {
        return nanos;
    }
}
