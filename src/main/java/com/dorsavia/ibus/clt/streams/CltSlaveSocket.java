/*
 * Peer end of a point-to-point stream, bound to the request id and peer it was accepted for.
 * Outgoing bytes go back through bus.reply. Incoming data goes either to a listener set with
 * setListener or into a CltSocketInputStream created lazily. close sends an empty final chunk and
 * then blocks further sends.
 */
package com.dorsavia.ibus.clt.streams;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocketListener;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.util.Empty;

import java.io.IOException;
import java.io.OutputStream;

public class CltSlaveSocket implements P2PSlaveSocket{
	private CltSocketInputStream in;
	private CltSocketOutputStream out;
	private final int reqId;
	private final int peer;
	private P2PSocketListener listener;
	private final AbstractClient bus;
	/**
	 * Set only by close; send checks it before replying.
	 */
	private boolean closed;
	
	public CltSlaveSocket(final AbstractClient bus, final int peer, final int msgId) {
		this.bus= bus;
		this.peer = peer;
		this.reqId = msgId;
	}

	public void setListener(P2PSocketListener l){
		this.listener = l;
	}
	/**
	 * Synchronized so that onData and a reader racing to create the stream share one instance; its
	 * capacity comes from the bus.
	 */
	public synchronized CltSocketInputStream getInputStream() {
		if(in == null)
			in = new CltSocketInputStream(this,bus.getSlaveSocketBufferSize());
		return in;
	}

	public OutputStream getOutputStream() {
		if(out == null)
			out = new CltSocketOutputStream(this);
		return out;
	}

	public void send(final byte[] b, final int x, final int ln,final boolean closeOut)
			throws IOException {
		if(closed)
			throw new IOException("Closed");
		// The last flag is the inverse of closeOut: true while more data follows, false on the
		// final chunk.
		bus.reply(reqId, peer, b, x,ln,true,closeOut==false);
		
	}

	public void onData(final byte[] buf, final int off, final int len, final boolean chained){
		// Once a listener is set, data skips the input stream; otherwise onResponse buffers it,
		// may block while the buffer is full, and treats chained == false as end of stream.
		if(listener !=null)
			listener.onData(this,buf,off,len);
	else
		try{
			getInputStream().onResponse(buf,off,len,chained);
		}catch(final Exception e){
			// onData declares no exceptions, so stream failures are wrapped unchecked; only the
			// message text of the cause is kept.
			throw new RuntimeException("Exception in listener " + e);
		}
	}
	
	
	public int getId() {
		return reqId;
	}

	public int getPeerId() {
		return peer;
	}
	public void close() throws IOException {
		// The empty chunk with closeOut ends the output; closed is set afterwards so this send
		// passes the check, and a second close throws "Closed".
		send(Empty.BYTE_ARRAY,0,0,true);
		closed = true;
	}
	
	
}
