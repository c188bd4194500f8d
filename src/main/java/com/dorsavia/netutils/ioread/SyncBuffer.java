package com.dorsavia.netutils.ioread;

import java.util.concurrent.Executor;

/**
 * Implements a synchronous buffer, i.e. dispatching to {@link ReaderListener#onData(InputReader, byte[], int, int)} directly from reader thread.
 */
public final class SyncBuffer extends AbstractBuffer {
  
  public SyncBuffer(int capacity, ReaderListener listener) {
    super(capacity, listener);
  }

  @Override
  protected void notifyData() {
    dispatch();
    
    // Dispatch runs on the reader thread, so the buffer can be reset right after it returns.
    resetIfRead();
  }
  @Override
  protected void bufferFull() {
    prepareExtraBuffer();
    dispatch();
  }
  @Override
  protected void allDataDispatched() {
    resetIfRead();
  }
  
  /**
   * Null means there is no executor, which marks the buffer as synchronous.
   */
  @Override
  public Executor getQueue() {
    return null;
  }
  
}
