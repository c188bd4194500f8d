/*
 * Collects bytes from a stream or an array into one array, keeping the unconsumed span between
 * start and end, and hands that span to the listener in dispatch. Each append through fill calls
 * notifyData so a subclass can schedule dispatch, and bufferFull lets the subclass block when no
 * room is left. When the listener returns 0 while the array is full, prepareExtraBuffer moves the
 * pending bytes into a larger or compacted array and keeps the old array as a spare.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBuffer extends AbstractBuffer0 implements DataBuffer {

    private static final int DEFAULT_UNREASONABLE_SIZE = 10 * 1024 * 1024;

    private static final Log log = Logging.get(AbstractBuffer.class);

    private byte[] buffer;
    private byte[] extra;

    private volatile int start;
    protected volatile int end;
    private final int capacity;
    private int extraCapacity;
    /**
     * A spare array above this size is not reused for a smaller request; the limit is at least
     * twice the capacity.
     */
    private int unreasonableSize = DEFAULT_UNREASONABLE_SIZE;
    private boolean closed;
    private long bytesTransferred;
    private String name;

    public AbstractBuffer(int capacity, ReaderListener listener) {
        super(listener);
        this.capacity = capacity;
        extraCapacity = capacity;
        buffer = new byte[capacity];
        if (unreasonableSize < 2 * capacity)
            unreasonableSize = 2 * capacity;
    }

    /**
     * A positive result no larger than the span advances start. A result of 0 means the listener
     * needs more bytes and stops the loop, after growing or compacting if the array is full to its
     * end. Any other value throws.
     */
    protected void dispatch() {
        while (start < end) {
            int available = end - start;

            int processed = listener.onData(reader, buffer, start, available);
            if (processed > 0  && processed <= available) {
                start += processed;
            } else if (processed == 0) {
                if (end == buffer.length) {
                    prepareExtraBuffer();
                }
                break;
            } else {
                throw new IllegalStateException("Invalid return value: " + processed);
            }
        }        
        if (end == buffer.length) {
            allDataDispatched();
        }
    }

    protected abstract void allDataDispatched();


    protected synchronized void prepareExtraBuffer() {
        // Grows only when the pending bytes fill the target: capacity 4096 with 4096 pending
        // doubles it to 8192, while 100 pending bytes at start 3996 keep 4096 and are just
        // compacted into a fresh or spare array.
        if (extraCapacity <= end - start) {
            extraCapacity = 2 * Math.max(capacity, extraCapacity);
        }
        byte[] copy;
        // The spare is reused when it is large enough, unless it exceeds unreasonableSize while
        // the target does not, so an oversized spare is dropped instead of being kept for small
        // messages.
        if (extra != null && extra.length >= extraCapacity && (extraCapacity >= unreasonableSize || extra.length < unreasonableSize)) {
            if (log.isDebugEnabled()) {
                log.debug("Reusing previous buffer of size: " + extra.length);
            }
            copy = extra;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Allocating extra buffer of size: " + extraCapacity);
            }
            copy = new byte[extraCapacity];
        }
        if (start < end) {
            System.arraycopy(buffer, start, copy, 0, end - start);
        }
        int oldStart = start;
        start = 0;
        end -= oldStart;
        extra = buffer;
        buffer = copy;
    }

    public void fillFrom(InputStream input) throws IOException {
        while (true) {
            fill(input);
        }
    }


    public void fill(InputStream input) throws IOException {
        resetIfRead();
        int size = remainingSize();
        if (size > 0) {
            fill0(input);
        } else {
            bufferFull();
        }
    }

    public void fill(byte[] buf, int off, int len) {
        resetIfRead();
        int size = remainingSize();
        // Data larger than the free tail is written in chunks, each one sized by bigWrite to the
        // room it found.
        if (len > size) {
            if (log.isDebugEnabled()) {
                log.debug("Not enough room: start(%d) end(%d) capa(%d)", this.start, this.end, buffer.length);
            }
            while (len > 0) {
                int written = bigWrite(buf, off, len);
                if (log.isDebugEnabled()) {
                    log.debug("Writing %d bytes, now start(%d) end(%d) ", written, this.start, this.end);
                }
                len -= written;
                off += written;
            }
        } else {
            fill0(buf, off, len);
        }
    }

    /**
     * When the tail is full it resets a fully read array and calls bufferFull, then loops, reading
     * remainingSize again until there is room, and copies at most that much.
     */
    private int bigWrite(byte[] buf, int off, int len) {
        for(;;) {
            int size = remainingSize();
            if (size == 0) {
                resetIfRead();
                if (size < len) {
                    bufferFull();
                }
            }
            if (size > 0) {
                size = Math.min(len, size);
                fill0(buf, off, size);
                return size;
            }
        }
    }


    private void fill0(byte[] buf, int off, int len) {
        if (len > 0) {
            System.arraycopy(buf, off, buffer, end, len);
            bytesTransferred += len;
            end += len;
            notifyData();
        }
    }


    protected abstract void bufferFull();



    protected abstract void notifyData();


    protected String getDebugInfo() {
        return "start=" + start + " end=" + end + " capa=" + capacity + " extraCapa=" + extraCapacity + " buflen=" + buffer.length;
    }

    protected int remainingSize() {
        return buffer.length - end;
    }

    /**
     * Rewinds both indices to 0 only once start has caught up with a nonzero end, so appending
     * restarts at the front of the array.
     */
    protected void resetIfRead() {
        if (start > 0 && start == end) {
            end = 0;
            start = 0;
        }
    }


    private void fill0(InputStream input) throws IOException {
        int len = input.read(buffer, end, remainingSize());
        if (len > 0) {
            bytesTransferred += len;
            end += len;
            if (enableTimestamps) {
                millis = System.currentTimeMillis();
                nanos = System.nanoTime();
            }
            notifyData();
        } else {
            // A non-positive count marks the buffer closed and still notifies so that pending
            // bytes get dispatched, then ends filling with EOFException.
            closed = true;
            if (start < end)
                notifyData();
            throw new EOFException();
        }

    }

    public boolean isEmpty() {
        return end == start;
    }

    public void setExpectedMessageSize(int size) {
        // Raises extraCapacity, the size the next growth allocates, but never lowers it or sets it
        // below capacity.
        int newCapacity = Math.max(capacity, size);
        if (newCapacity > extraCapacity) {
            extraCapacity = newCapacity;
            log.info("Setting expected message size to " + size + ". Effective buffer size = " + newCapacity);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
