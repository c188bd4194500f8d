/*
 * BufferedOutputStream that tallies every byte passed through its array write, including headers,
 * since FilterOutputStream routes write(byte[]) to write(b, off, len).
 */
package com.dorsavia.ibus.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HBufferedOutputStream extends BufferedOutputStream implements HOutputStream {
    private long bytesSent;

    public HBufferedOutputStream(OutputStream out, int bufferSize) {
        super(out, bufferSize);
    }
    
    @Override
    public OutputStream asOutputStream() {
        return this;
    }
    
    @Override
    public synchronized void write(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
        if (header != null) {
            write(header);
        }
        write(buf, off, len);
        if (flush) {
            flush();
        }
    }
    
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        bytesSent += len;
    }

    @Override
    public long getBytesSent() {
        return bytesSent;
    }
}
