/*
 * Reads a connection's InputStream on its own thread and hands the bytes to a DataBuffer. That
 * buffer calls the ReaderListener either on the same thread (SyncBuffer, used when no queue or
 * executor is given) or through an executor (the async buffers). The constructors and the two
 * factory methods choose the buffer, which receives this reader through setReader. startIOThread
 * creates and starts the single thread. Its run lets the buffer loop over the stream, keeps the
 * throwable that ended the loop for getLastConnectionError, then calls listener.connectionClosed.
 * stopThread, interruptThread and joinThread let other threads end the reader thread or wait for
 * it.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.ioread.ab3.AsyncBuffer3;
import com.dorsavia.netutils.tcp.DPI;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.cpu.CPU;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;

public class DefaultReader implements Runnable, InputReader {
  private static final Log log=Logging.get(DefaultReader.class);
  private final InputStream input;
  private final ReaderListener listener;
  private final DataBuffer buffer;
  private Thread thread;
  /**
   * Written by setDisconnected and read on the IO thread; it only decides whether an unexpected
   * error is logged as a warning.
   */
  private volatile boolean disconnected;
  /**
   * Set by run when the loop ends and cleared by each startIOThread.
   */
  private Throwable error;
  private ThreadFactory threadFactory;
  
  public DefaultReader(InputStream input, ReaderListener listener, int bufferSize) {
    this(input, listener, new SyncBuffer(bufferSize, listener));
  }
  public DefaultReader(InputStream input, ReaderListener listener, int bufferSize, EventQueue queue) {
    this(input, listener, bufferSize, queue, false);
  }
  public DefaultReader(InputStream input, ReaderListener listener, int bufferSize, EventQueue queue, boolean useNewImpl){
    this(input, listener, createBuffer(bufferSize, listener, queue, useNewImpl));
  }
  
  private static DataBuffer createBuffer(int bufferSize, ReaderListener listener, EventQueue queue, boolean useNewImpl){
    // A non-null queue selects asynchronous dispatch (AsyncBuffer2 when useNewImpl, otherwise
    // AsyncBuffer); a null queue gives a SyncBuffer that calls the listener on the reader thread.
    if (queue != null)
      return useNewImpl ? new AsyncBuffer2(bufferSize, listener, queue) : new AsyncBuffer(bufferSize, listener, queue);
    else
      return new SyncBuffer(bufferSize, listener);
  }
  
  public DefaultReader(InputStream input, ReaderListener listener, DataBuffer buffer) {
    this.input = input;
    this.listener = listener;
    this.buffer = buffer;
    // Hands the buffer this reader before any thread exists.
    buffer.setReader(this);
  }
  
  public String getBufferInfo() {
    return String.format("%s with size %d", buffer.getClass().getSimpleName(), buffer.getCapacity());
  }
  
  @Override
  public void run() {
    if (log.isDebugEnabled())
      log.debug("IO thread starting");
    
    CPU.pinWith(CPU.group("NETIN"));

    try {
      loop();
    }
    catch (EOFException e) {
      error = e;
      if (log.isDebugEnabled())
        log.debug("Connection closed with: "+e);
    }
    catch (SocketException e) {
      error = e;
      if (log.isDebugEnabled())
        log.debug("Connection closed with: "+e);
    }
    catch (Throwable e) {
      error = e;
      log.debug(e,e);
      // An error after setDisconnected is logged at debug level only, so an intended disconnect
      // produces no warning.
      if (!disconnected && !(e instanceof SocketException))
        log.warn("Lost connection: "+e,e);
    }
    // Reached after every exception from loop, because the last catch takes any Throwable, so the
    // listener learns of the close once per run.
    listener.connectionClosed(this);
    if (log.isDebugEnabled())
      log.debug("IO thread exiting");
  }
  
  protected void loop() throws IOException {
    // The whole read loop lives in the buffer; control comes back here only when fillFrom returns
    // or throws.
    buffer.fillFrom(input);
  }
  @Override
  public void startIOThread() {
    startIOThread("IO", Thread.NORM_PRIORITY);
  }
  public void startIOThread(String threadName, int prio) {
    // thread is never cleared, so a reader can be started only once, even after its thread has
    // ended.
    if (thread != null)
      throw new IllegalStateException("Thread already started.");

    error = null;
    // With a factory set, the factory builds the thread; name and priority are still set below.
    if (threadFactory != null)
      thread = threadFactory.newThread(this);
    else
      thread = new Thread(this);

    thread.setName(threadName);
    thread.setPriority(prio);
    thread.start();
  }
  public void setExpectedMessageSize(int size){
    buffer.setExpectedMessageSize(size);
  }
  public DataBuffer getDataBuffer() {
    return buffer;
  }
  @Deprecated
  @Override
  public AbstractBuffer getBuffer() {
    // Throws ClassCastException if the buffer is not an AbstractBuffer.
    return ((AbstractBuffer)buffer);
  }
  public boolean isClosed() {
    return buffer.isClosed();
  }
  public Thread getThread() {
    return thread;
  }
  /**
   * Waits at most one second, so the thread may still be running on return. An interrupt of the
   * calling thread ends the join early and stays set.
   */
  public void stopThread() {
    if (thread == null)
      return;
    
    thread.interrupt();
    try {
      thread.join(1000);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
  public void interruptThread() {
    if (thread != null)
      thread.interrupt();
  }
  /**
   * Unlike stopThread, this does not interrupt and waits at most one second.
   */
  public void joinThread() {
    if (thread == null)
      return;
    
    try {
      thread.join(1000);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
  public void setDisconnected() {
    disconnected = true;
  }
  @Override
  public Throwable getLastConnectionError() {
    return error;
  }
  public void setThreadFactory(ThreadFactory fac) {
    threadFactory = fac;
  }
  public static DataBuffer createDataBuffer(int capacity, Executor queue, ReaderListener listener, HasProperties info) {
    // Without an executor, data is dispatched synchronously. Otherwise a property read from info
    // names the implementation, and any other name is rejected.
    if (queue == null)
      return new SyncBuffer(capacity, listener);
    
    String impl = DPI.ASYNC_BUFFER_IMPL.get(info);
    if (impl.equals("AsyncBuffer2"))
      return new AsyncBuffer2(capacity, listener, queue);
    else if (impl.equals("AsyncBuffer3"))
      return new AsyncBuffer3(capacity, listener, queue, DPI.ASYNC_BUFFER_MAX_PACKETS.getInt(info));
    else 
      throw new IllegalArgumentException("Unknown async buffer impl: "+impl);
  }
  
  public void enableThroughputLogger(ThroughputLogger mgr, long burstThreshold, long logPeriod){
    // The adapter reports the buffer's bytes as "received", counted in MiB of 1024*1024 bytes.
    DataBufferAdapter adapter = new DataBufferAdapter(buffer, mgr, burstThreshold, logPeriod);
    adapter.setVerb("received");
    adapter.setCounterUnit("MiB", 1024*1024);
    mgr.register(adapter);
  }
}
