/*
 * Reports a DataBuffer's received byte count to throughput logging under the buffer's name, and
 * treats the buffer as alive until it is closed; the burst threshold and log period go to the base
 * class.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.util.thrpt.ThroughputLogger;
import com.dorsavia.util.thrpt.ThroughputLoggerAdapter;

public class DataBufferAdapter  extends ThroughputLoggerAdapter {
    private final DataBuffer buffer;

    public DataBufferAdapter(DataBuffer buffer, ThroughputLogger mgr, long burstThreshold, long logPeriod) {
        super(mgr, burstThreshold, logPeriod);
        this.buffer = buffer;
    }


    @Override
    public boolean isAlive() {
        return !buffer.isClosed();
    }

    @Override
    public long getCounter() {
        return buffer.getBytesReceived();
    }


    @Override
    protected String getName() {
        return buffer.getName();
    }
}
