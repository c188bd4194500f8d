/*
 * Passes bytes from a producer thread to a listener run on an executor, through one growable array
 * whose unconsumed bytes lie between start and end. Producers append with the fillFrom methods and
 * call notifyConsumer; run then calls dispatch, which advances start as the listener consumes. A
 * producer that is short of room sets waiting and blocks on this monitor until dispatch resets or
 * compacts the array and calls wakeUpReader. inflateBuffer grows the array for messages that do
 * not fit, and copyAndReset uses the notified counter to keep dispatch out while it drains the
 * buffer.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.io.BufferFullException;
import com.dorsavia.util.LogUtils;
import com.dorsavia.util.ThreadUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class AsyncBuffer2 extends AbstractAsyncBuffer implements AsyncDataBuffer, Runnable {

    private static final Log log = Logging.get(AsyncBuffer2.class);

    private byte[] buffer;
    private volatile int end;
    private volatile boolean waiting;
    private volatile int start;
    private int extraCapacity;
    /**
     * This field, not the inherited one, limits each stream read, and the overridden setMaxReadBuf
     * sets it.
     */
    private int maxReadBuf = 8192;
    private int compactThreshold;
    /**
     * Time of the last zero result from the listener since it last made progress, or 0.
     */
    private long zeroTimestamp;
    private long starvationTimeout = 500;
    /**
     * Set when growth would pass maxBufferSize, so that a waiting producer throws
     * BufferFullException.
     */
    private volatile boolean bufferFull;

    public AsyncBuffer2(int capacity, ReaderListener listener, EventQueue queue) {
        this(capacity, listener, (Executor) queue);
    }

    public AsyncBuffer2(int capacity, ReaderListener listener, Executor queue) {
        super(capacity, listener, queue);
        this.buffer = new byte[capacity];
        setThresholds();
    }


    public void fillFrom(byte[] buf) {
        fillFrom(buf, 0, buf.length, true);
    }


    public void fillFrom(byte[] buf, boolean notify) {
        fillFrom(buf, 0, buf.length, notify);
    }


    public void fill(byte[] buf, int off, int len){
        fillFrom(buf, off, len, true);
    }

    public void fillFrom(byte[] buf, int off, int len, boolean notify) {
        if (end > 0 && end == start) {
            this.end = 0;
            this.start = 0;
        }
        if (len == 0 && notify) {
            notifyConsumer();
        } else {
            while (len > 0) {
                int remaining = this.buffer.length - this.end;
                // Copies when the whole rest fits or at least minAvailableSize bytes are free, and
                // waits otherwise. With 4096 bytes the minimum is 82, so 50 free bytes with 100 to
                // write waits, while 100 free bytes with 300 to write copies 100 and loops.
                if ((remaining >= len || remaining >= minAvailableSize)) {
                    int nb = Math.min(len, remaining);
                    System.arraycopy(buf, off, this.buffer, this.end, nb);
                    bytesTransferred += nb;
                    off += nb;
                    this.end += nb;
                    len -= nb;
                    // With notify false the bytes are appended without scheduling the consumer, so
                    // the caller must notify it later.
                    if (notify)
                        notifyConsumer();
                } else {
                    waitForConsumer();
                }
            }
        }
    }

    public void fillFrom(ByteBuffer buf) {
        if (end > 0 && end == start) {
            this.end = 0;
            this.start = 0;
        }
        while (buf.hasRemaining()) {
            int room = this.buffer.length - this.end;
            // Unlike the array version, this waits only when no byte is free.
            if (room > 0) {
                int nb = Math.min(buf.remaining(), room);
                buf.get(this.buffer, this.end, nb);
                bytesTransferred += nb;
                this.end += nb;
                notifyConsumer();
            } else
                waitForConsumer();
        }
    }

    public void fillFrom(InputStream input) throws IOException {
        for(;;) {
            if (end > 0 && end == start) {
                this.end = 0;
                this.start = 0;
            }

            int remaining = Math.min(this.buffer.length - this.end, maxReadBuf);
            if (remaining == 0) {
                waitForConsumer();
            } else {
                int len = input.read(this.buffer, this.end, remaining);
                if (len > 0) {
                    // If the consumer had caught up before these bytes were counted and start is
                    // past five sixths of the array, the new bytes are moved to the front. For
                    // example, with 6000 bytes, start = end = 5500 and 300 bytes read, they go to
                    // 0 and end becomes 300.
                    if (start == end && start > compactThreshold) {
                        System.arraycopy(buffer, end, buffer, 0, len);
                        end = 0;
                        start = 0;
                    }
                    bytesTransferred += len;
                    end += len;
                    notifyConsumer();
                } else {//len < 0, EOF
                    // Any non-positive count closes the buffer, which also wakes waiting
                    // producers, and ends filling with EOFException.
                    close();
                    throw new EOFException();
                }
            }

        }
    }


    /**
     * Each pass raises the counter before dispatching and exits only if a CAS from that value to 0
     * succeeds, so a notify during dispatch forces another pass. For example, 1 becomes 2, a
     * notify makes it 3, the CAS on 2 fails and the next pass uses 4.
     */
    public void run() {
        int val;
        do {
            val = notified.incrementAndGet();
            dispatch();
        } while (!notified.compareAndSet(val, 0));

        synchronized (consumerLock) {
            consumerLock.notifyAll();
        }
    }



    public boolean dispatch() {

        while(this.start < this.end) {

            int available = this.end - this.start;
            if (available > 0) {
                int processed = listener.onData(reader, buffer, start, available);
                if (processed <= available && processed > 0) {
                    start += processed;
                    if (zeroTimestamp != 0L)
                        zeroTimestamp = 0L;
                } else {
                    if (processed == 0) {
                        //listeners may return zero when needing to wait for missing data
                        if (closed) {
                            return false;
                        } else {
                            handleZero();
                        }
                        // The listener wants more, but the array holds one unfinished message
                        // and leaves the producer too little room, so the array must grow.
                        if (start == 0 && (available == buffer.length
                                || (waiting && buffer.length - end < minAvailableSize))) {
                            // A message is too large for the buffer, inflate it
                            // allocate more, copy and continue reading...
                            inflateBuffer();
                            wakeUpReader();
                        }
                    } else if (processed > 0) {
                        log.warn("Listener processed more data than available: %d > %d", processed, available);
                    } else {
                        log.warn("Listener returned negative value: %d", processed);
                    }
                    break;
                }
            }
        }

        // A blocked producer gets room. An empty span rewinds to 0, and a span past start 0 moves
        // to the front, so start 1000 and end 4096 become 0 and 3096. Otherwise the producer is
        // woken if any tail byte is free.
        if (waiting) {
            if (start == end) {
                start = 0;
                end = 0;
                wakeUpReader();
            } else if (start > 0) {
                System.arraycopy(buffer, start, buffer, 0, end - start);
                end -= start;
                start = 0;
                wakeUpReader();
            } else if (buffer.length - end > 0) {
                wakeUpReader();
            }
        }
        return false;
    }

    private final void handleZero() {
        long now = System.currentTimeMillis();
        // Warns only when two zero results with no progress between them are more than
        // starvationTimeout ms apart, and then shows at most 40 pending bytes.
        if (zeroTimestamp != 0L && now - zeroTimestamp > starvationTimeout) {
            //not available data after starvationTime -> log event...
            log.warn("Consumer still expects more data after %dms. Currently have %d bytes waiting to be processed.", now - zeroTimestamp, end - start);
            log.info("Dumping part of waiting data: [%s]", LogUtils.toString(buffer, start, Math.min(40,end - start)));
        }
        zeroTimestamp = now;
    }

    private void wakeUpReader()  {
        synchronized(this) {
            waiting = false;
            notifyAll();
        }
    }

    private void inflateBuffer() {
        // Uses extraCapacity when it is larger than the array and doubles otherwise: 4096 becomes
        // 8192, or 20000 after setExpectedMessageSize(20000), then 40000 on the next growth.
        int newSize = extraCapacity > buffer.length ?  extraCapacity : buffer.length * 2;
        if (maxBufferSize > 0 && newSize > maxBufferSize) {
            // Passing a positive maxBufferSize closes the buffer and wakes the producer, which
            // then throws BufferFullException, before the consumer thread fails too.
            synchronized (this) {
                closed = true;
                bufferFull = true;
                notifyAll();
            }
            throw new RuntimeException("Buffer max size reached");
        }

        log.info("%s: Extending buffer from %d to %d bytes", name, buffer.length, newSize);
        byte[] res = new byte[newSize];
        System.arraycopy(buffer, 0, res, 0, end);
        this.buffer = res;
        setThresholds();
    }

    private void setThresholds() {
        // Thresholds follow the array size: minAvailableSize is 1 plus a fiftieth of the length,
        // capped at 500, so 8192 bytes give 164 and 100000 give 500.
        compactThreshold = 5 * buffer.length / 6; //Only compact buffer when read position is past 5/6
        minAvailableSize = Math.min(1 + buffer.length / 50, 500);
    }


    /**
     * Blocks the producer until dispatch clears waiting, polling every waitConsumerTimeout and
     * notifying the consumer again each time, so a missed wakeup costs one period. It throws when
     * the buffer is full or closed, or once maxLag ms pass, which also closes it; otherwise it
     * warns and dumps consumer stacks at most every 5000 ms.
     */
    private void waitForConsumer() {
        waiting = true;
        long lastLogTime = 0;
        long t0 = System.currentTimeMillis();
        for (;;) {
            if (!waiting){
                if (log.isDebugEnabled()) {
                    long lag = System.currentTimeMillis() - t0;
                    if (lag > 0) {
                        log.debug("Waited %dms for consumer %s (bufsize = %d)", lag, Arrays.toString(ThreadUtils.getThreads(queue)), buffer.length);
                    }
                }
                return;
            }
            if (bufferFull)
                throw new BufferFullException("Buffer max size (" + maxBufferSize + " reached.");
            if (closed)
                throw new RuntimeException("Closed");
            notifyConsumer();
            synchronized (this) {
                try {
                    wait(waitConsumerTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted");
                }
            }
            long now = System.currentTimeMillis();
            if (waiting) {
                if (this.maxLag  > 0 && now - t0 > maxLag) {
                    closed = true;
                    throw new RuntimeException("Maximum lag exceeded (" + maxLag + "ms)");
                } else if (lastLogTime == 0 || now - lastLogTime  > 5000) {
                    log.warn("%s: Consumer is slow. Already waited %dms, start=%d, end=%d).", name, System.currentTimeMillis() - t0, start, end);
                    logConsumerStack(t0, queue, log);
                    lastLogTime = now;
                }
            }
        }
    }


    @Override
    public boolean isClosed() {
        return closed;
    }

    public void setExpectedMessageSize(int size) {
        // Only sizes above capacity are kept; inflateBuffer grows the array to this size.
        if (size > capacity)
            this.extraCapacity = size;
    }

    @Override
    public boolean isEmpty() {
        return end == start;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public long getBytesReceived() {
        return bytesTransferred;
    }

    @Override
    public void setMaxReadBuf(int maxReadBuf) {
        this.maxReadBuf = maxReadBuf;
    }


    public byte[] copyAndReset() {
        // Claims the counter only from 0, that is when no run is queued or running, so no dispatch
        // runs while the indices are read and reset. Between tries it sleeps in waitForDispatch
        // until run signals or the period passes.
        while (!notified.compareAndSet(0, 1)) {
            waitForDispatch();
        }
        int start = this.start;
        int end = this.end;
        byte[] buf = null;
        if (start < end) {
            buf = new byte[end - start];
            System.arraycopy(buffer, start, buf, 0, buf.length);
        }
        this.end = 0;
        this.start = 0;
        notified.set(0);
        return buf;
    }


    public void setStarvationTimeout(long starvationTimeout) {
        this.starvationTimeout = starvationTimeout;
    }


}
