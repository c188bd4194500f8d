/*
 * Turns OutputStream writes into bus replies for one request and peer: each write sends its bytes
 * as one reply, and close sends an empty reply flagged true, false. After setLastPacket, the next
 * write uses the same flags as close and marks the stream closed, so later writes throw
 * IllegalStateException.
 */
package com.dorsavia.ibus.ftp;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.util.Empty;

import java.io.IOException;
import java.io.OutputStream;

public class ReplyOutputStream extends OutputStream {

	private final IBusClient bus;
	private final int reqId;
	private final int peerId;
	private boolean isClosed;
	private boolean lastPacket;

	public ReplyOutputStream(IBusClient bus, int reqId, int peerId) {
		this.bus = bus;
		this.reqId = reqId;
		this.peerId = peerId;
	}

	public void write(int b) throws IOException {
		// Wraps the byte in a one-element array, so each call sends its own reply.
		write(new byte[] { (byte)b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if(isClosed) {
			throw new IllegalStateException("Closed");
		} else if(lastPacket) {
			bus.reply(reqId, peerId, b, off, len, true, false);
			isClosed = true;
		} else {
			bus.reply(reqId, peerId, b, off, len, false, true);
		}
	}

	public void setLastPacket() {
		this.lastPacket = true;
	}

	public void close() throws IOException {
		isClosed = true;
		bus.reply(reqId, peerId, Empty.BYTE_ARRAY, 0, 0, true, false);
	}
}
