/*
 * Reports an AsyncOutputStream to a ThroughputLogger: it is alive until the stream is closed, its
 * counter is the stream's accepted byte count and its name is the stream's buffer name.
 */
package com.dorsavia.netutils.io;

import com.dorsavia.util.thrpt.ThroughputLogger;
import com.dorsavia.util.thrpt.ThroughputLoggerAdapter;

public class AsyncOutputStreamAdapter extends ThroughputLoggerAdapter {
    private final AsyncOutputStream out;

    public AsyncOutputStreamAdapter(AsyncOutputStream asyncOutputStream, ThroughputLogger mgr, long burstThreshold, long logPeriod) {
        super(mgr, burstThreshold, logPeriod);
        out = asyncOutputStream;
    }

    @Override
    public boolean isAlive() {
        return !out.isClosed();
    }

    @Override
    public long getCounter() {
        return out.getBytesSent();
    }

    @Override
    protected String getName() {
        return out.getName();
    }

}
