package com.dorsavia.netutils.ioread;

/**
 * A buffer that uses asynchronous notifications to notify its consumer.
 */
public interface AsyncDataBuffer extends DataBuffer {

    public void setMaxBufferSize(int maxSize);

    public void notifyConsumer();
    public void close();

    /**
     * With b false, the bytes are appended without notifying the consumer.
     */
    void fillFrom(byte[] buf, int off, int len, boolean b);

    /**
     * Returns the pending bytes and empties the buffer.
     */
    byte[] copyAndReset();

    void setMaxLag(long millis);

    void setMinAvailableSize(int n);

    void setEagerSize(int eagerSize);
}
