/*
 * Buffers writes to a wrapped OutputStream and performs the actual writes on an Executor instead
 * of the caller's thread. Written bytes go into an AsyncDataBuffer built with this stream as its
 * ReaderListener and with the given executor, and the buffer hands chunks back to onData, which
 * writes them to the wrapped stream. The volatile closed flag is shared by writers, onData's
 * failure path and close, and cleanup lets only the first closer run the listener and leave the
 * static registry. close flushes, marks the stream closed, then enqueues the wrapped stream's
 * close on the same executor, and the shutdown hook closes every registered stream before syncing
 * their queues.
 */
package com.dorsavia.netutils.io;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.ioread.AsyncDataBuffer;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;
import com.dorsavia.netutils.ioread.ab3.AsyncBuffer3;
import com.dorsavia.util.Check;
import com.dorsavia.util.Empty;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.concurrent.Executor;

public class AsyncOutputStream extends FilterOutputStream implements ReaderListener {
    public static interface Listener {
        void onClose() throws Exception;
    }

    private static final Log log = Logging.get(AsyncOutputStream.class);
    /**
     * Streams registered through addCloseShutdownHook, guarded by synchronizing on the set itself;
     * the hook thread is added only when the set is empty at the moment of registration.
     */
    private static final HashSet<AsyncOutputStream> instances = new HashSet<AsyncOutputStream>();
    private final AsyncDataBuffer buffer;
    private final Executor queue;
    /**
     * Volatile because it is set by cleanup, possibly on the executor's thread after a failed
     * write, and read by writers on other threads.
     */
    private volatile boolean closed;
    private final Listener listener;
    /**
     * Counts bytes accepted by write, not bytes that reached the wrapped stream, so data still
     * queued or lost after a write error is included.
     */
    private long bytesSent;

    public AsyncOutputStream(OutputStream out, int bufferSize, EventQueue queue) {
        this(out, bufferSize, queue, null);
    }

    public void setName(String name) {
        buffer.setName(name);
    }

    public AsyncOutputStream(OutputStream out, int bufferSize, Executor queue) {
        this(out, bufferSize, queue, null);
    }

    public AsyncOutputStream(OutputStream out, int bufferSize, Executor queue, Listener listener) {
        super(out);
        this.listener = listener;
        this.queue = Check.notNull("queue", queue);
        // Passing this as the listener is what routes buffered data back into onData.
        buffer = new AsyncBuffer3(bufferSize, this, queue, 4096);
        buffer.setEagerSize(1400);
    }

    /**
     * Adds a shutdown hook that closes all registered AsyncOutputStreams on the JVM shutdown.
     */
    public void addCloseShutdownHook() {
        synchronized (instances) {
            if (instances.isEmpty()) {
                Runtime.getRuntime().addShutdownHook(new Thread("CloseAsyncOut") {
                    @Override
                    public void run() {
                        // Iterates a snapshot because closing a stream calls cleanup, which
                        // removes it from instances; iterating the live HashSet during that
                        // removal would throw ConcurrentModificationException.
                        final AsyncOutputStream[] arr = instances.toArray(new AsyncOutputStream[0]);
                        for (AsyncOutputStream out : arr) {
                            Close.close(out);
                        }
                        // All streams are closed before any sync, so every close task is already
                        // queued when the hook waits; sync only waits for queues that are
                        // EventQueues.
                        for (AsyncOutputStream out : arr) {
                            out.sync();
                        }
                    }

                });
            }
            instances.add(this);
        }
    }

    /**
     * If this stream's queue is an {@link EventQueue} then it synchronizes on the processing of all enqueued jobs
     */
    protected void sync() {
        if (queue instanceof EventQueue) {
            ((EventQueue) queue).sync();
        } else {
            log.warn("Cannot sync queue: %s is not an EventQueue", queue);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Closed");
        }
        // bytesSent is only increased after fillFrom returns, so a write that throws is not
        // counted.
        buffer.fillFrom(b, off, len, false);
        bytesSent += len;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void flush() throws IOException {
        // Does not flush the wrapped stream directly; it only passes an empty fill to the buffer.
        buffer.fill(Empty.BYTE_ARRAY, 0, 0);
    }

    @Override
    public int onData(InputReader reader, byte[] buffer, int offset, int length) {
        // Returns length on failure as well as success, so the chunk is reported as consumed; on
        // failure cleanup marks the stream closed and later write calls throw "Closed".
        try {
            out.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            log.error(e, "Error while writing data (%d bytes): %s", length, e);
            cleanup();
            return length;
        }
    }

    private void cleanup() {
        final boolean first;
        // Test-and-set under the lock, so if onData's error path and close race, exactly one of
        // them runs the listener and the deregistration.
        synchronized (this) {
            first = !closed;
            closed = true;
        }
        if (first) {
            if (listener != null) {
                try {
                    listener.onClose();
                } catch (Exception ex) {
                    log.error(ex, ex);
                }
            }
            synchronized (instances) {
                instances.remove(this);
            }
        }
    }

    @Override
    public void connectionClosed(InputReader reader) {
        // nothing - no recovery on connection close
    }

    /**
     * Runs as a task on the executor with no caller to receive an exception, so an IOException
     * from the wrapped close is only logged at debug level.
     */
    private void close0() {
        try {
            super.close();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(e, "Error while closing: ", e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The wrapped stream is closed by a task on the queue, not here, after flush has handed
        // the empty fill to the buffer and cleanup has made further writes fail.
        flush();
        cleanup();
        queue.execute(new Runnable() {
            @Override
            public void run() {
                close0();
            }

        });
    }

    public AsyncDataBuffer getDataBuffer() {
        return buffer;
    }

    /**
     * Counter is reported in MiB, 1024 * 1024 = 1048576 bytes per unit, with the verb "sent".
     */
    public void enableThroughputLogger(ThroughputLogger mgr, long burstThreshold, long logPeriod) {
        AsyncOutputStreamAdapter adapter = new AsyncOutputStreamAdapter(this, mgr, burstThreshold, logPeriod);
        adapter.setVerb("sent");
        adapter.setCounterUnit("MiB", 1024 * 1024);
        mgr.register(adapter);
    }

    public boolean isClosed() {
        return closed;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public String getName() {
        return buffer.getName();
    }

}
