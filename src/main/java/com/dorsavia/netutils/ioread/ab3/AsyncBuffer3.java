/*
 * Moves bytes from a producer (the reader thread) to a consumer running on an executor through a
 * ring array buf. A second ring, packetInfo, holds the [start,end) range of each published packet.
 * The producer writes at end, and flush publishes the range since start at writeSeq. run and
 * dispatch then hand each packet to ListenerProxy, advance the packet's start by the bytes
 * consumed, and step readSeq once the packet is fully consumed. When no space is left, the
 * producer spins and then waits on consumerLock. The consumer wakes it only while the waiting flag
 * is set. readSeq and writeSeq are the cross-thread counters; start and end are changed only by
 * the producer and copyAndReset.
 */
package com.dorsavia.netutils.ioread.ab3;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.ioread.AbstractAsyncBuffer;
import com.dorsavia.netutils.ioread.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous input buffer with the following properties:<ul>
 * <li>Automatic switching to degraded mode when listener cannot consume all data at once</li> 
 * <li>possibility to join consecutive packets together so that ioread listener is more likely to consume full message</li>
 * <li>fixed-size packet info array</li>
 * <li>packet info wrap around when filled up, stopping the producer (reader thread) in that case.</li>
 * </ul>
 */
public class AsyncBuffer3 extends AbstractAsyncBuffer implements Runnable {
  private static final int SPIN=250;
  private final Log log = Logging.get(AsyncBuffer3.class);
  private final byte[] buf;
  private final PacketInfo[] packetInfo;
  /**
   * Both masks act as modulo only because the lengths are powers of two; offsets stored in start,
   * end and PacketInfo are masked wherever they index an array.
   */
  private final int dataMask;
  private final int packetMask;
  private final ListenerProxy proxy;
  
  private volatile int readSeq;
  private volatile int writeSeq;
  
  private int start;
  private int end;
  private int expectedMsgSize;
  private int waitCount;
  private long startWaitTime;
  private AtomicBoolean waiting=new AtomicBoolean();
  private long lastLogTime;
  private final int maxDispatch=1000;
  
  public AsyncBuffer3(int capacity, ReaderListener listener, Executor queue, int maxPackets) {
    super(closestPowerOf2(capacity), listener, queue);
    buf=new byte[this.capacity];
    packetInfo=new PacketInfo[closestPowerOf2(maxPackets)];
    for(int i=0;i<packetInfo.length;i++)
      packetInfo[i]=new PacketInfo();
    dataMask=buf.length-1;
    packetMask=packetInfo.length-1;
    // Smallest free region worth reading into: with capacity 1024 this is min(1+20, 500) = 21
    // bytes.
    minAvailableSize=Math.min(1+buf.length/50, 500);
    proxy=new ListenerProxy(this, listener);
  }

  @Override
  public void fillFrom(InputStream input) throws IOException {
    while (true) {
      if (closed)
        throw new EOFException();

      int availableSpace=rewindAndGetAvailableSpace();

      // Each positive read is flushed at once, so in this loop start equals end after every step.
      if (availableSpace >= minAvailableSize) {
        int offset=end & dataMask;
        int bytesRead=input.read(buf, offset, availableSpace);

        if (bytesRead > 0) {
          if (log.isDebugEnabled())
            log.debug("Read %s bytes at offset %d", bytesRead, offset);
          bytesTransferred+=bytesRead;
          end+=bytesRead;
          flush();
        }
        else if (bytesRead == -1)
          throw new EOFException("End of stream");
      }
      else{
        // BUFFER FULL
        final int rOff=start(readSeq)&dataMask;
        final int wOff=end&dataMask;
        // Wrap early when the tail left after the writer is too small to read into but at least
        // minAvailableSize bytes before the reader are free. Example: capacity 1024, wOff 1010
        // (tail 14 < 21), rOff 100 resets to offset 0, and the next read may fill 100 bytes.
        if(rOff>=minAvailableSize && rOff<wOff && (capacity-wOff)<minAvailableSize){
          end=0;
          start=0;
        }
        else{
          waitForConsumer();
        }
      }
    }
  }

  /**
   * Writes the data, waiting for the consumer whenever no space is available.
   */
  @Override
  public void fillFrom(byte[] buf, int off, int len, boolean notify) {
    // A zero-length call with notify only publishes bytes already written.
    if (len == 0 && notify && end > start)
      flush();

    while (len > 0) {
      int written=write(buf, off, len, notify);
      if (written == 0)
        waitForConsumer();
      else{
        len-=written;
        off+=written;
      }
    }
  }

  private void waitForConsumer() {
    // The first wait of an episode records its start time; the flag also tells the consumer to
    // call notify.
    if(waiting.compareAndSet(false, true))
      startWaitTime=System.currentTimeMillis();
    
    // Yields for the first 249 calls, then blocks up to 1ms on consumerLock and checks the space
    // again.
    if(++waitCount<SPIN)
      Thread.yield();
    else{
      waitCount=0;
      synchronized (consumerLock) {
        try {
          consumerLock.wait(1L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new RuntimeException("Interrupted while waiting for consumer", e);
        }
      }
      if(rewindAndGetAvailableSpace()<minAvailableSize){
        long now=System.currentTimeMillis();
        // Warns only after dumpStackTimeout, and at most once every 5 seconds.
        if (now-startWaitTime>dumpStackTimeout && (lastLogTime==0 || now-lastLogTime>5000)) {
          log.warn("%s: Consumer is slow. Already waited %dms, fill ratio=%.3f%%, capacity=%d, %d bytes in extra buffer (%d/%d packets).",
              name, now-startWaitTime, getFillRatio(), capacity, proxy.getByteCount(), getNbUsedPackets(), packetInfo.length);
          if (log.isDebugEnabled())
            log.info("%s: %s",name, getDebugString());
          else
            log.info("%s: %s",name, getInfoString());
          logConsumerStack(startWaitTime, queue, log);
          lastLogTime=now;
        }
        // Closing makes later fill calls fail, and the exception ends this producer.
        if (maxLag>0 && now-startWaitTime>maxLag){
          closed=true;
          throw new RuntimeException("Maximum lag exceeded ("+maxLag+"ms)");
        }
      }
      else{
        waiting.set(false);
      }
    }
  }

  
  public int getNbUsedPackets(){
    return writeSeq-readSeq;
  }
  
  /**
   * Sums the unconsumed packet lengths, e.g. two 256-byte packets in a 1024-byte buffer give 50.0.
   */
  public double getFillRatio(){
    int size=0;
    for(int i=writeSeq-1;i>=readSeq;i--){
      size+=packetInfo[i&packetMask].length();
    }
    return 100.0*size/capacity;
  }
  public double getPacketInfoFillRatio(){
    return 100.0*getNbUsedPackets()/packetInfo.length;
  }

  /**
   * Store data from the buffer, starting at <code>off</code> and having <code>len</code> bytes. Method
   * will return the actual number of bytes transferred (0 if no space was available).
   */
  public int write(byte[] buf, final int off, int len, boolean notify) {
    if (closed)
      throw new RuntimeException("Closed");
    len=Math.min(rewindAndGetAvailableSpace(), len);
    if (len > 0) {
      System.arraycopy(buf, off, this.buf, (end & dataMask), len);
      end+=len;
      // Also flushing when end reaches the array boundary keeps every packet contiguous, because
      // the consumer passes each packet to onData as one offset and length.
      if (notify || (end & dataMask) == 0)
        flush();
      bytesTransferred+=len;
      return len;
    }
    return 0;
  }

  /**
   * Writes the data and notifies the consumer.
   */
  @Override
  public void fill(byte[] buf, int off, int len) {
    fillFrom(buf, off, len, true);
  }
  
  /**
   * Publishes the written data as a new packet and notifies the consumer.
   */
  public void flush() {
    if (end > start) {
      packetInfo[writeSeq&packetMask].update(start,end);
      start=end;
      writeSeq++;
      notifyConsumer();
    }
  }
  
  /**
   * Dispatches the data to the listener.
   */
  @Override
  public void run() {
    while (true) {
      // If notified changes while dispatch runs, the CAS fails and the loop dispatches again, so a
      // notification arriving mid-dispatch is not dropped.
      int val=notified.get();
      if(dispatch()){
        if(notified.compareAndSet(val, 0))
          break;
      }
      else{
        // dispatch gave up after maxDispatch deliveries, so the rest is left to a fresh task on
        // the executor.
        queue.execute(this);
        break;
      }
    }
    wakeUpProducer();
  }
  
  @Override
  protected boolean dispatch() {
    int iter=0;
    while(readSeq<writeSeq){
      // With eagerSize set, adjacent packets are merged before delivery; merging frees packet
      // slots, hence the wake-up.
      if(eagerSize>0 && joinConsecutivePackets(eagerSize))
        wakeUpProducer();
      final PacketInfo p=packetInfo[readSeq&packetMask];
      final int len= proxy.onData(reader,buf,p.start&dataMask,p.end-p.start);
      if(len>0){
        ++iter;
        if(p.consume(len)){
          if(log.isDebugEnabled())
            log.debug("Consumed %d",len);
          readSeq++;
        }
        wakeUpProducer();
        // After 1000 deliveries, an IEventQueue with other pending work or any other executor
        // makes dispatch return false so run requeues it.
        if(iter==maxDispatch){
          iter=0;
          if(queue instanceof IEventQueue){
            if(!((IEventQueue)queue).isEmpty()){
              return false;
            }
          }
          else{
            return false;
          }
        }
        continue;
      }
      
      // The listener took nothing, so offer it a longer contiguous run first.
      if(joinConsecutivePackets(expectedMsgSize))
        continue;

      final int space=getAvailableSpaceFromConsumer();
      // Degraded mode starts when more packets are waiting, or the current one cannot grow enough
      // in place. Example: capacity 1024, expectedMsgSize 200, packet at offset 900 of length 50
      // leaves 74 < 200.
      if((writeSeq-readSeq>1) || (expectedMsgSize==0 && space==0) || (expectedMsgSize>0 && space<expectedMsgSize)){
        proxy.switchToDegradedMode();
      }
      else{
        break;
      }
    }
    return true;
  }

  private void wakeUpProducer() {
    if(waiting.compareAndSet(true, false)){
      synchronized (consumerLock) {
        consumerLock.notify();
      }
    }
  }

  private int getAvailableSpaceFromConsumer() {
    final PacketInfo pkt=packetInfo[readSeq&packetMask];
    // Bytes between the end of the current packet and the end of the array, i.e. how far it could
    // still grow contiguously.
    final int endOfNextPacket=(pkt.start&dataMask)+pkt.length();
    return capacity-endOfNextPacket;
  }

  private boolean joinConsecutivePackets(int sufficientMsgSize) {
    boolean res=false;
    PacketInfo pkt,nxt=packetInfo[readSeq&packetMask];
    while(writeSeq-readSeq>1){
      pkt=nxt;
      nxt=packetInfo[(readSeq+1)&packetMask];
      // Packets merge only when the next one starts exactly where this one ends. A next start of 0
      // follows a wrap, so it never merges even though an end at capacity also masks to 0.
      if((nxt.start&dataMask)<=0 || (pkt.end&dataMask) != (nxt.start&dataMask)){
        break;
      }
      // [100,150) and [150,230) become one [100,230) in the next slot, and readSeq skips the
      // emptied one.
      nxt.start=pkt.start;
      res=true;
      readSeq++;
      if(sufficientMsgSize>0 && nxt.length()>sufficientMsgSize)
        break;
    }
    return res;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public byte[] copyAndReset(){
    // Waits until notified can be moved from 0 to 1, the same counter run resets when it stops,
    // and sets it back to 0 at the end.
    while(!notified.compareAndSet(0, 1)){
      waitForDispatch();
    }
    
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    
    // First prepend data from extra buffer
    proxy.copyAndReset(bout);
    
    // Then copy data from normal buffer
    while(readSeq<writeSeq){
      final PacketInfo pkt=packetInfo[readSeq&packetMask];
      bout.write(buf,pkt.start&dataMask, pkt.length());
      readSeq++;
    }
    
    notified.set(0);
    return bout.toByteArray();
  }

  /**
   * Rewinds the write position when everything was consumed and returns the contiguous space available for writing.
   */
  public int rewindAndGetAvailableSpace() {
    // All packet slots are in use, so nothing may be written until one is consumed.
    if(writeSeq-readSeq >= packetInfo.length)
      return 0;
    
    if (readSeq==writeSeq) {
      // Everything is consumed and nothing is unflushed, so writing restarts at offset 0 to get
      // the largest contiguous region.
      if (start == end) {
        end=0;
        start=0;
      }
      return capacity-(end&dataMask);
    }

    final int end=this.end&dataMask;
    final int readerStart=start(readSeq)&dataMask;
    // Writer has wrapped behind the reader: with reader at 100 and writer at 50 there are 50 free
    // bytes.
    if (end < readerStart)
      return readerStart - end;

    // Equal offsets with packets pending mean the array is full.
    if (end == readerStart && readSeq!=writeSeq) 
      return 0;

    return capacity - end;
  }

  private int start(int seq) {
    return packetInfo[seq&packetMask].start;
  }

  public int getExpectedMsgSize() {
    return expectedMsgSize;
  }

  @Override
  public boolean isEmpty() {
    // Empty means no unconsumed packets and no written but unflushed bytes.
    return readSeq==writeSeq && start==end;
  }

  @Override
  public void setExpectedMessageSize(int size) {
    expectedMsgSize = size;
  }

  /**
   * This only displays sequence numbers and offsets, not the actual data.
   */
  public StringBuilder getInfoString(){
    StringBuilder sb=new StringBuilder(512);
    sb.append('\t');
    sb.append("writeSeq=")
      .append(writeSeq);
    sb.append(" readSeq=")
      .append(readSeq);
    sb.append(" start=")
      .append(start&dataMask).append('(').append(start).append(')');
    sb.append(" end=")
      .append(end&dataMask).append('(').append(end).append(')');
    if(waiting.get())
      sb.append(" (waiting)");
    return sb;
  }
  
  /**
   * This displays the actual data stored in the buffer.
   */
  public StringBuilder getDebugString() {
    StringBuilder sb=getInfoString();
    for(int s=readSeq;s<writeSeq;s++){
      sb.append("\n\t#").append(s)
      .append(": ")
      .append(packetInfo[s&packetMask].toString(buf,dataMask));
    }
    return sb;
  }
  
  public int getExtraBufferSize() {
    return proxy.getExtraBufferSize();
  }
  public void setExtraBufferSize(int size) {
    proxy.setExtraBufferSize(size);
  }

}
