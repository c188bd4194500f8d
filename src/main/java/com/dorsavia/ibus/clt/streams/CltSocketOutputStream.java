package com.dorsavia.ibus.clt.streams;

import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.util.Empty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Each write goes out as one frame of the socket; close sends the empty closing frame.
 */
public class CltSocketOutputStream extends OutputStream {

	private final P2PSocket socket;
	private boolean closed;

	public CltSocketOutputStream(P2PSocket socket) {
		this.socket = socket;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Closed");
		socket.send(b, off, len, false);
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed)
			return;
		closed = true;
		socket.send(Empty.BYTE_ARRAY, 0, 0, true);
	}
}
