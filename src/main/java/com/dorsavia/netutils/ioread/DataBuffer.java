/*
 * Common contract of the buffers: a producer fills them from a stream or an array, while callers
 * set naming, timestamps and expected message size and read back counters, closure and the
 * consumer's executor.
 */
package com.dorsavia.netutils.ioread;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public interface DataBuffer  {

    public void fillFrom(InputStream input) throws IOException;

    public boolean isClosed();

	public void setExpectedMessageSize(int size);

	public void setEnableTimestamps(boolean b);
    public long getMillis();
    public long getNanos();

    public void setReader(InputReader reader);

    public boolean isEmpty();

    public int getCapacity();

    void fill(byte[] buf, int off, int len);

    long getBytesReceived();

    Executor getQueue();

    void setName(String name);
    String getName();
}
