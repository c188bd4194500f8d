/*
 * Output sink that accepts a header plus body in one call, with optional flush, and reports how
 * many bytes it has accepted.
 */
package com.dorsavia.ibus.util.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

public interface HOutputStream extends Closeable, Flushable {
    public OutputStream asOutputStream();

    public void write(byte[] buf, int off, int len) throws IOException;

    public void write(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException;

    public long getBytesSent();
}
