/*
 * Reader contract: start the IO thread, expose the buffer, closed state and last connection error.
 */
package com.dorsavia.netutils.ioread;

public interface InputReader {
  
  public void setExpectedMessageSize(int size);
  
  public void startIOThread();
  
  AbstractBuffer getBuffer();
  
  DataBuffer getDataBuffer();

  public boolean isClosed();

  public Throwable getLastConnectionError();
}
