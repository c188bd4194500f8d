/*
 * Buffers bytes bound for a sink and lets the buffer's consumer push them out later, while one
 * designated thread may bypass the buffer for large writes. Ordinary writes fill an AsyncBuffer3
 * or AsyncBuffer2 under wlock, and the buffer hands chunks back to onData, which writes them only
 * if it can take slock at once. A large write from the special thread holds both locks, drains
 * what is already buffered and writes that before its own bytes, so byte order is kept. Once
 * closed is set, every further write fails.
 */
package com.dorsavia.ibus.util.io.cos2;

import com.dorsavia.ibus.util.io.HOutputStream;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.ioread.AsyncBuffer2;
import com.dorsavia.netutils.ioread.AsyncDataBuffer;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;
import com.dorsavia.netutils.ioread.ab3.AsyncBuffer3;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class COutputStream extends OutputStream implements HOutputStream, ReaderListener {

  private static final Log log = Logging.get(COutputStream.class);

  /**
   * wlock guards filling and draining the buffer, so a header and its payload enter together and
   * copyAndReset never sees half of a write.
   */
  private final Semaphore wlock = new Semaphore(1);
  /**
   * slock lets one thread at a time use the sink; onData only tries it, so the consumer never
   * blocks behind a direct write.
   */
  private final Semaphore slock = new Semaphore(1);

  private final OutputStream sink;
  private final AsyncDataBuffer buffer;

  private Thread specialThread;

  private volatile boolean closed;

  /**
   * onData returns 0 for chunks shorter than this; it stays 0 until setMinimumSize is called.
   */
  private int minimumSize;
  private final int minSizeSpecial;

  private volatile long bytesSent;

  private String name;

  public COutputStream(final int defaultSize, final int maxSize, final Executor queue, final OutputStream sink, final Thread specialThread) {
    this(defaultSize, maxSize, queue, sink, specialThread, true, 4096);
  }

  public COutputStream(final int defaultSize, final int maxSize, final Executor queue, final OutputStream sink, final Thread specialThread, final boolean useAsyncBuffer3) {
    this(defaultSize, maxSize, queue, sink, specialThread, useAsyncBuffer3, 4096);
  }

  public COutputStream(final int defaultSize, final int maxSize, final Executor queue, final OutputStream sink, final Thread specialThread, final boolean useAsyncBuffer3, final int maxPackets) {
    this.sink = sink;
    this.specialThread = specialThread;
    this.buffer = useAsyncBuffer3 ? new AsyncBuffer3(defaultSize, this, queue, maxPackets) : new AsyncBuffer2(defaultSize, this, queue);

    // Writes from the special thread larger than half the default size go straight to the sink
    this.minSizeSpecial = defaultSize / 2;

    this.buffer.setMaxBufferSize(maxSize);
  }

  @Override
  public void close() throws IOException {
    // Set before the buffer is closed, so writes that arrive meanwhile fail with
    // ClosedChannelException.
    closed = true;
    buffer.close();
  }

  @Override
  public void flush() throws IOException {}

  @Override
  public OutputStream asOutputStream() {
    return this;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    if (closed) {
      throw new ClosedChannelException();
    }
    if (useSpecialWrite(null, buf, off, len)) {
      specialWrite(null, buf, off, len);
    } else {
      normalWrite(null, buf, off, len);
    }
    // Counts payload bytes only. Each writer updates it while holding this object's monitor.
    synchronized (this) {
      bytesSent += len;
    }
  }

  private boolean useSpecialWrite(byte[] header, byte[] buf, int off, int len) {
    // The test is strictly greater: with defaultSize 8192 the cut is 4096, so a 5000-byte write
    // from the special thread goes direct but a 4096-byte one is buffered, and other threads
    // always buffer.
    return len > minSizeSpecial && Thread.currentThread() == specialThread;
  }

  @Override
  public void write(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
    if (closed) {
      throw new ClosedChannelException();
    }
    if (useSpecialWrite(header, buf, off, len)) {
      specialWrite(header, buf, off, len);
    } else {
      normalWrite(header, buf, off, len);
    }
    synchronized (this) {
      bytesSent += len;
    }
  }

  private void normalWrite(byte[] header, byte[] buf, int off, int len) {
    try {
      wlock.acquire();
      try {
        if (header != null) {
          buffer.fillFrom(header, 0, header.length, false);
        }
        buffer.fillFrom(buf, off, len, true);
      } finally {
        wlock.release();
      }
    } catch (InterruptedException e) {
      // An interrupt while waiting for wlock comes out as an unchecked exception, and nothing of
      // this write has been buffered.
      throw new RuntimeException(e);
    }
  }

  private void specialWrite(final byte[] header, final byte[] buf, final int off, final int len) throws IOException {
    // We grab wlock to stop any copyAndReset and copyTo. And slock to stop any onData
    wlock.acquireUninterruptibly();
    slock.acquireUninterruptibly();

    // Drained while wlock is held, so no normal write can slip in between the buffered bytes and
    // this write's bytes.
    byte[] copy = buffer.copyAndReset();

    // Other writers may buffer again while slock keeps the sink to this thread
    wlock.release();
    try {
      if (copy != null) { // sanity-check
        sink.write(copy);
      }
      if (header != null) {
        sink.write(header);
      }
      sink.write(buf, off, len);
      sink.flush();
    } finally {
      slock.release();
      // Bytes buffered while this thread held the sink may have been refused by onData, so the
      // consumer is woken to try them again.
      if (!buffer.isEmpty()) {
        buffer.notifyConsumer();
      }
    }
  }

  @Override
  public int onData(final InputReader data, final byte[] buf, final int beg, final int len) {
    if (len < minimumSize) {
      return 0;
    }
    if (slock.tryAcquire()) {
      try {
        // Hands the whole chunk to the sink and reports all of it consumed; a zero return means
        // nothing was taken.
        sink.write(buf, beg, len);
        sink.flush();
        return len;
      } catch (SocketException ex) {
        if (log.isDebugEnabled()) {
          log.debug(ex, ex);
        }
        Close.close(this);
        return 0;
      } catch (Throwable ex) {
        log.error(ex, ex);
        Close.close(this);
        return 0;
      } finally {
        slock.release();
      }
    } else {
      // If we cannot enter sink, we return zero
      return 0;
    }
  }

  @Override
  public void connectionClosed(InputReader reader) {
    // Nothing to do here
  }

  public void setSpecialThread(Thread thread) {
    this.specialThread = thread;
  }

  public AsyncDataBuffer getBuffer() {
    return buffer;
  }

  public boolean isClosed() {
    return closed;
  }

  public void setMinimumSize(int minimumSize) {
    this.minimumSize = minimumSize;
  }

  public void setName(String name) {
    buffer.setName(name);
  }

  /**
   * Reports bytesSent through an adapter in MiB, that is units of 1048576 bytes, with the verb
   * "sent".
   */
  public void enableThroughputLogger(final ThroughputLogger mgr, final long burstThreshold, final long logPeriod) {
    final COutputStreamAdapter adapter = new COutputStreamAdapter(this, mgr, burstThreshold, logPeriod);
    adapter.setVerb("sent");
    adapter.setCounterUnit("MiB", 1024L * 1024L);
    mgr.register(adapter);
  }

  @Override
  public long getBytesSent() {
    return bytesSent;
  }

  public String getName() {
    return buffer.getName();
  }

}
