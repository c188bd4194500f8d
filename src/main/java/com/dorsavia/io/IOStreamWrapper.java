/*
 * Presents two already-open streams as a HasIOStream: connect does no I/O and fails only once
 * closed, and isConnected is just the negation of the closed flag.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** HasIOStream over a pair of streams that are already open. */
public class IOStreamWrapper implements HasIOStream {
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean closed;

	public IOStreamWrapper(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void connect() throws IOException {
		if (closed)
			throw new IOException("closed");
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public boolean isConnected() {
		return !closed;
	}

	@Override
	public void close() throws IOException {
		// closed is set first, and out is closed even if closing in throws.
		closed = true;
		try {
			in.close();
		} finally {
			out.close();
		}
	}
}
