/*
 * Lets many threads write into one in-memory buffer while only one thread at a time performs I/O
 * on the wrapped stream. Ordinary writers append under the object lock, growing the buffer once to
 * maxSize and failing beyond it, then wake the observer. The designated thread, when it wins the
 * flushing flag, drains pending bytes and its own data directly to out; other flushers call
 * tryFlush. Every out.write runs while flushing is held, and the buffer is swapped out under the
 * lock so writing to out happens outside it.
 */
package com.dorsavia.ibus.util.io.cos;

import com.dorsavia.ibus.util.io.HOutputStream;
import com.dorsavia.ibus.util.io.IOErrorCallback;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentOutputStream extends OutputStream implements HOutputStream {
    private static final Log log = Logging.get(ConcurrentOutputStream.class);
    private final OutputStream out;
    private final int bufSize, maxSize;
    /**
     * The one thread allowed to write straight to out; other threads only append to buffer.
     */
    private Thread specialThread;
    private final AtomicBoolean flushing = new AtomicBoolean();
    /**
     * Set when buffered bytes await a flush; tryFlush reads it without the lock as a fast check.
     */
    private volatile boolean flushable;
    /**
     * Null after a drain until the next buffered write allocates one through checkBuffer.
     */
    private byte[] buffer;
    private int pos;
    private Object observer;
    private IOErrorCallback ioErrorCallback;
    /**
     * One spare bufSize array kept by recycle and handed back by allocBuffer.
     */
    private byte[] oldBuffer;
    private AtomicLong bytesSent = new AtomicLong();
    
    public ConcurrentOutputStream(OutputStream out, int bufSize, int maxSize, Thread privateThread) {
        // Raising maxSize to bufSize keeps the growth step in normalWrite from producing a smaller
        // array.
        if (maxSize < bufSize) {
            log.warn("Maximal buffer size is smaller than normal size: %d < %d. Overriding it to %d", maxSize, bufSize, bufSize);
            maxSize = bufSize;
        }
        this.out = out;
        this.bufSize = bufSize;
        this.buffer = new byte[bufSize];
        this.maxSize = maxSize;
        this.specialThread = privateThread;
    }
    
    @Override
    public void write(byte[] header, byte[] b, int off, int len, boolean flush) throws IOException {
        // If the special thread loses the race for flushing because a flush is already running, it
        // buffers like any other thread.
        if (Thread.currentThread() == specialThread && flushing.compareAndSet(false, true)) {
            try {
                specialWrite(header, b, off, len);
            } finally {
                flushing.set(false);
            }
        } else {
            synchronized (this) {
                normalWrite(header, b, off, len);
            }
        }
    }
    
    @Override
    public long getBytesSent() {
        return bytesSent.get();
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (Thread.currentThread() == specialThread && flushing.compareAndSet(false, true)) {
            try {
                specialWrite(null, b, off, len);
            } finally {
                flushing.set(false);
            }
        } else {
            normalWrite(null, b, off, len);
        }
    }
    
    /**
     * If header and body don't fit in the remaining space, the buffer is replaced once by a
     * maxSize array; e.g. with bufSize 1024 and maxSize 4096, pos 1000 plus 100 bytes grows to
     * 4096, while pos 4000 plus 200 throws because 4200 > 4096.
     */
    private synchronized void normalWrite(final byte[] header, final byte[] b, final int off, final int blen) throws IOException {
        int hlen = header != null?header.length : 0;
        final int total = hlen + blen;
        checkBuffer(total);
        if (total <= buffer.length - pos) {
            if (header != null) {
                System.arraycopy(header, 0, buffer, pos, hlen);
                pos += hlen;
            }
            System.arraycopy(b, off, buffer, pos, blen);
            pos += blen;
            if (log.isDebugEnabled()) {
                log.debug("Copied %d bytes into buffer, pos = %d length = %d", total, pos, buffer.length);
            }
        } else {
            if (pos + total > maxSize) {
                throw new IOException("Max buffer size reached: " + maxSize);
            }
            if (log.isDebugEnabled())
                log.debug("Extending buffer to %d", maxSize);
            byte[] newbuf = new byte[maxSize];
            System.arraycopy(buffer, 0, newbuf, 0, pos);
            if (header != null) {
                System.arraycopy(header, 0, newbuf, pos, hlen);
                pos += hlen;
            }
            System.arraycopy(b, off, newbuf, pos, blen);
            pos += blen;
            recycle(buffer);
            buffer = newbuf;
        }
        bytesSent.addAndGet(total);
        // Marks data pending and wakes the observer so a flusher can pick it up.
        flushable = true;
        notifyObserver();
    }

    private void notifyObserver() {
        if (observer != null) {
            synchronized (observer) {
                observer.notify();
            }
        }
    }
    
    private void recycle(byte[] buf) {
        if (buf.length == bufSize)
            oldBuffer = buf;
    }
    
    private final void checkBuffer(int len) throws IOException {
        if (buffer == null) {
            buffer = allocBuffer(len);
        }
    }
    
    /**
     * Sends pending buffered bytes and then the caller's data straight to out, keeping their
     * order. If the new data fits in the remaining space it is appended first and hlen/len zeroed,
     * so a single out.write sends everything. Detaching buffer under the lock lets other threads
     * keep buffering into a fresh array during the I/O.
     */
    private void specialWrite(byte[] header, byte[]b, int off, int len) throws IOException {
        byte[] flushBuffer = null;
        int oldPos = 0;
        int hlen = header != null?header.length : 0;
        int total = hlen + len;
        synchronized (this) {
            if (buffer != null && pos != 0) {
                if (len + hlen <= buffer.length - pos) {
                    if(hlen > 0) {
                        System.arraycopy(header, 0, buffer, pos, hlen);
                        pos += hlen;
                        hlen = 0;
                    }
                    System.arraycopy(b, off, buffer, pos, len);
                    pos += len;
                    len = 0;
                }
                flushBuffer = buffer;
                oldPos = pos;
                buffer = null;
                flushable = false;
                pos = 0;
            }
        }
        if (flushBuffer != null) {
            out.write(flushBuffer, 0, oldPos);
            recycle(flushBuffer);
        }
        if (hlen > 0) {
            out.write(header, 0, hlen);
        }
        if (len > 0) {
            out.write(b, off, len);
        }
        // total was fixed before hlen and len were zeroed, so each byte counts once whether
        // appended or written directly.
        bytesSent.addAndGet(total);
    }


    private byte[] allocBuffer(int len) throws IOException {
        // Small requests round up so they share one array; e.g. 100 bytes with bufSize 1024 gets
        // 1024.
        if (len < bufSize) {
            len = bufSize;
        }
        if (len > maxSize) {
            throw new IOException("Max buffer size reached: " + maxSize);
        }
        byte[] buf = oldBuffer;
        // The spare is reused only if big enough, and cleared so two buffers never share it.
        if (buf != null && buf.length >= len) {
            oldBuffer = null;
            return buf;
        } else {
            return new byte[len];
        }
    }
    
    @Override
    public void flush() throws IOException {
        // Calls from any other thread, or while a flush is running, do nothing.
        if (Thread.currentThread() == specialThread && flushing.compareAndSet(false, true)) {
            try {
                doFlush(null);
            } finally {
                flushing.set(false);
            }
            // Data buffered by other threads during the drain leaves flushable set, so the
            // observer is told there is more.
            if (flushable) {
                notifyObserver();
            }
        }
    }
    
    /**
     * Returns the bytes written, or -1 when nothing was pending or the error went to cb; with a
     * null cb the IOException propagates. The drained array is recycled either way.
     */
    private int doFlush(IOErrorCallback cb) throws IOException {
        byte[] flushBuffer = null;
        int oldPos = 0;
        synchronized(this) {
            if (pos > 0) {
                flushBuffer = buffer;
                oldPos = pos;
                buffer = null;
                pos = 0;
                flushable = false;
            }
        }
        if (flushBuffer != null) {
            try {
                try {
                    if (oldPos > 0) {
                        out.write(flushBuffer, 0, oldPos);
                    }
                    return oldPos;
                } catch (IOException ex) {
                    if (cb == null) {
                        throw ex;
                    } else {
                        cb.ioError(ex);
                    }
                }
                return -1;
            } finally {
                recycle(flushBuffer);
            }
        }
        return -1;
    }
    
    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b });
    }
    
    /**
     * Returns -1 when nothing is pending, 0 when another thread holds flushing, otherwise the
     * result of doFlush, with I/O errors routed to the registered callback.
     */
    public int tryFlush() throws IOException {
        if (!flushable) {
            return -1;
        }
        if (flushing.compareAndSet(false, true)) {
            try {
                return doFlush(ioErrorCallback);
            } finally {
                flushing.set(false);
            }
        }
        return 0;
    }

    public void setNotifier(Object observer) {
        this.observer = observer;
    }

    public void setCallback(IOErrorCallback ioErrorCallback) {
        this.ioErrorCallback = ioErrorCallback;
    }

    @Override
    public void close() throws IOException {
        Close.close(out);
        this.buffer = null;
        this.oldBuffer = null;
        this.flushable = false;
    }

    public void setSpecialThread(Thread thread) {
        this.specialThread = thread;
    }

    @Override
    public OutputStream asOutputStream() {
        return this;
    }
}
