/*
 * Stands between AsyncBuffer3.dispatch and the listener. In direct mode it forwards the ring slice
 * as is. After switchToDegradedMode it copies incoming bytes into the growable array extra and
 * offers the listener that copy, reporting the copied count to the parent so ring space is freed.
 * Once the listener has drained extra, it returns to direct mode and drops an array grown beyond 2
 * MiB back to 64 KiB.
 */
package com.dorsavia.netutils.ioread.ab3;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ListenerProxy {
  private static final Log log=Logging.get(ListenerProxy.class);
  private static final int INITIAL_BUFFER_SIZE=64*1024;
  private static final int SIZE_THRESHOLD=2*1024*1024;
  private final AsyncBuffer3 parent;
  private final ReaderListener listener;
  private boolean direct=true;
  private byte[] extra=new byte[INITIAL_BUFFER_SIZE];
  private int start,end;
  
  public ListenerProxy(AsyncBuffer3 parent, ReaderListener listener) {
    this.parent = parent;
    this.listener = listener;
  }

  public int onData(InputReader reader, byte[] buf, int offset, int length) {
    if(direct)
      return listener.onData(reader, buf, offset, length);
    
    // Copies at most one expected message beyond what extra holds. Example: expected 200, 120
    // held, packet 150 stores 80 and returns 80, so 70 bytes stay in the packet.
    int expectedMsgSize=parent.getExpectedMsgSize();
    if(expectedMsgSize==0)
      expectedMsgSize=length;
    final int consumed=store(buf,offset,length,expectedMsgSize);
    if(log.isDebugEnabled())
      log.debug("Consumed %d more bytes",consumed);

    // Try to dispatch
    while(start<end){
      final int listenerConsumed=listener.onData(reader, extra, start, end-start);
      if(listenerConsumed>0){
        start+=listenerConsumed;
        if(start==end){
          if(log.isDebugEnabled())
            log.debug("Going back to normal");
          direct=true;
          end=0;
          start=0;
          if(extra.length>SIZE_THRESHOLD)
            extra=new byte[INITIAL_BUFFER_SIZE];
        }
      }
      else
        break;
    }
    
    return consumed;
  }
  public void switchToDegradedMode(){
    if(log.isDebugEnabled())
      log.debug("Switch to degraded mode");
    direct=false;
  }
  public int store(byte[] buf, int offset, int length, int expectedMsgSize){
    // With a full expected message already held but not consumed, the whole packet is appended so
    // the listener sees more data.
    final int remaining=expectedMsgSize-(end-start);
    if(remaining>0){
      ensureCapacity(expectedMsgSize);
      final int len=Math.min(remaining, length);
      System.arraycopy(buf,offset,extra,end,len);
      end+=len;
      return len;
    }
    else{
      ensureCapacity(end-start+length);
      System.arraycopy(buf, offset, extra, end, length);
      end+=length;
      return length;
    }
  }
  private void ensureCapacity(int size){
    int newLength=extra.length;
    // Compacts when start is past a quarter of the array, then doubles the length until size bytes
    // fit after start, e.g. 64 KiB with start 20 KiB shifts the data to 0 first.
    if(start>newLength>>2){
      System.arraycopy(extra, start, extra, 0, end-start);
      end-=start;
      start=0;
    }
    while(newLength-start<size)
      newLength<<=1;
    if(newLength!=extra.length)
      extra=Arrays.copyOf(extra, newLength);
  }
  /**
   * Called from {@link AsyncBuffer3#copyAndReset()}
   */
  public void copyAndReset(ByteArrayOutputStream bout){
    // Only degraded mode holds bytes here; they are emitted before the ring data and direct mode
    // resumes.
    if(!direct){
      bout.write(extra,start,end-start);
      end=0;
      start=0;
      direct=true;
    }
  }
  public int getByteCount() {
    return end-start;
  }
  public void setExtraBufferSize(int size){
    // Replacing the array in degraded mode would discard buffered bytes.
    if(!direct)
      throw new IllegalStateException("Should not be called in degraded mode");
    extra=new byte[size];
  }
  public int getExtraBufferSize(){
    return extra.length;
  }
}
