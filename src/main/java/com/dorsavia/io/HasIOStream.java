package com.dorsavia.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Connectable object exposing an input and an output stream. */
public interface HasIOStream extends Closeable {

	/**
	 * Opens the link whose streams getInputStream and getOutputStream return; failures surface as
	 * IOException.
	 */
	void connect() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	boolean isConnected();

	@Override
	void close() throws IOException;
}
