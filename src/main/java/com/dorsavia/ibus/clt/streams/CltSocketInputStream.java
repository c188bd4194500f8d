/*
 * A fixed-size byte buffer between a producer calling onResponse and a reader calling read,
 * coordinated by this object's monitor with wait and notifyAll. The producer blocks when the
 * buffer is full until the reader drains it. A non-chained response marks end of stream. Errors
 * from onError, onTimeout or onInterrupt reach the reader only after the buffered bytes are read.
 * After the reader's close, the producer drops what it cannot store.
 */
package com.dorsavia.ibus.clt.streams;

import com.dorsavia.TimeoutException;
import com.dorsavia.ibus.RequestListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class CltSocketInputStream extends InputStream implements RequestListener{

	private final static Log log = Logging.get(CltSocketInputStream.class);
	
	/**
	 * Unread bytes are buffer[start, end); start is the next byte to read and end is the next free
	 * slot.
	 */
	private int start;
	private int end;
	private final byte[] buffer;
	/**
	 * Reported by read only once no buffered data is left.
	 */
	private Exception error;
	private boolean closed;
	/**
	 * Set by close so the producer discards data instead of waiting forever for a reader.
	 */
	private boolean readerClosed;
	private final Object owner;
	public CltSocketInputStream(Object owner,int bufferSize){
		this.owner = owner;
		this.buffer = new byte[bufferSize];
	}
	
	
	public synchronized void onResponse(byte[] msg, int off, int len,boolean chained)throws Exception {
		while(len>0){
			log.debug("%s Bytes to enqueue: %d",this,len);
			// When everything has been read, both indexes go back to 0 so the whole buffer is free
			// again.
			if(end ==start && start>0){
				log.debug("%s Rewind",this);
				start=0;
				end=0;
			}
			final int space = buffer.length - end;
			if(len > space){
				// Compaction case: with size 10, start 6, end 8 and len 5, space is 2 but 6 + 2 >=
				// 5, so the 2 unread bytes move to 0..2, end becomes 2, and the next pass copies
				// directly.
				if(start + space >= len){
					//Use start to enqueue.
					log.debug("%s Moving to beginning",this);
					System.arraycopy(buffer, start, buffer, 0, end-start);
					end = end - start;
					start=0;
					notifyAll();
					continue;
				}else{
					// Otherwise the tail is filled as far as it goes and the loop goes on; once
					// end reaches the buffer length, it waits for the reader.
					if(end <buffer.length) {
						log.debug("%s Copy %d bytes and wait for more space",this,space);
						//Copy in space available.
						System.arraycopy(msg, off, buffer, end, space);
						off += space;
						len -= space;
						end += space;
						notifyAll();
						continue;
					}else{
						if(readerClosed){
							log.debug("%s Reader closed, dropping %d bytes",this,len);
							break;
						}
						log.debug("%s Waiting for reader",this);
						// Woken by read after it consumes bytes, or by close; the loop then
						// re-checks space.
						wait();
						log.debug("%s Done waiting",this);
						continue;
					}
					
				}
			}else{
				log.debug("%s Copying data directly",this);
				System.arraycopy(msg, off, buffer, end, len);
				end += len;
				notifyAll();
				break;
			}
		}	
		// A non-chained response is the last one; closed is set even if some bytes were dropped.
		if(chained==false){
			log.debug("%s Closing",this);
			closed = true;
			notifyAll();
		}
		
		
		log.debug("%s Done",this);
		
	}
	
	public synchronized void onError(Exception error) {
		this.error = error;
		notifyAll();
	}


	public synchronized void onTimeout() {
		this.error = new TimeoutException();
		notifyAll();
	}


	public synchronized void onInterrupt() {
		this.error = new InterruptedException();
		notifyAll();
	}
	
	
	public synchronized int read() throws IOException {
		// read(b) reads into the one-byte array; the byte is masked to 0..255, and -1 means end of
		// stream.
		final byte[] b = new byte[1];
		final int len = read(b);
		if(len >0)
			return ((int)b[0]) &0xFF;
		else
			return -1;
	}

	
	public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
		// Blocks only while the buffer is empty, bytes are wanted, and no error or close has
		// arrived.
		while(start == end && len>0 && error == null && closed ==false){
			try{
				if(log.isDebugEnabled())
					log.debug("%s Waiting for data",this);
				wait();
			}catch(final InterruptedException e){
				throw new InterruptedIOException();
			}
		}
		// Returns whatever is buffered up to len, which may be fewer bytes than asked for.
		final int bytesRead = Math.min(len, end - start);
		System.arraycopy(buffer, start, b, off, bytesRead);
		start += bytesRead;
		// Error or end of stream is reported only when nothing was read, and the error wins over
		// closed.
		if(start==end && bytesRead ==0){
			if(error != null)
				throw new IOException(error);
			if(closed){
				log.debug("%s CLOSED:",this);
				return -1;
			}
		}
		if(log.isDebugEnabled())
			log.debug("%s Read %d bytes",this,bytesRead);
		// Wakes a producer that is waiting for free space.
		notifyAll();
		return bytesRead;
		
	}
		
	public synchronized void close() throws IOException {
		// Buffered bytes stay readable; only later incoming data is dropped.
		readerClosed = true;
		notifyAll();
	}

	public String toString(){
		return String.format("Clt-%x:[%d,%d] (size=%d) (rem=%d) %s",hashCode(),start,end,(end-start),(buffer.length-end),
			(closed?" closed":""));
	}
}
