/*
 * Opening end of a point-to-point stream carried by an IBusRequest. Writes go through req.send.
 * Replies reach either a buffered CltSocketInputStream, registered as the request's listener, or
 * the caller's listener. Which of the two is used is fixed in the constructor.
 */
package com.dorsavia.ibus.clt.streams;

import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.RequestListener;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.IBusRequest;
import com.dorsavia.util.Empty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CltSocket implements P2PSocket{

	private final CltSocketInputStream in;
	private final CltSocketOutputStream out;
	private final IBusRequest req;
	
	public CltSocket(AbstractClient bus,IBusRequest req,RequestListener listener){
		
		this.req = req;
		this.out= new CltSocketOutputStream(this);
		// With no listener, the input stream becomes the request's listener, so replies fill its
		// buffer for getInputStream readers.
		if(listener == null){
			this.in = new CltSocketInputStream(this,bus.getSlaveSocketBufferSize());
			req.setListener(in);
			
		}else{
			// A caller-supplied listener receives the replies directly, so no stream is created.
			this.in = null;
			req.setListener(listener);
			
		}
	}
	
	public synchronized InputStream getInputStream() {
		if(in == null)
			throw new IllegalStateException("Input stream disabled: a listener was provided");
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Volatile so a close on one thread is seen by send on another.
	 */
	private volatile boolean closed;
	
	public void send(byte[] b, int x, int ln, boolean closeOut)
			throws IOException {
		if(closed)
			throw new IOException("Closed");
		req.send((byte)-1,b,x,ln,closeOut);
	}

	public void close() throws IOException {
		// An empty chunk with closeOut marks the end of output before sends are blocked; a second
		// close throws.
		send(Empty.BYTE_ARRAY,0,0,true);
		closed = true;
	}
	
}
