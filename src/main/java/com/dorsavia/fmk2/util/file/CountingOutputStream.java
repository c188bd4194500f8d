/*
 * Forwards writes to the wrapped stream and adds to the running total only after each write
 * returns, so bytes from a write that throws are not counted.
 */
package com.dorsavia.fmk2.util.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Counts the bytes written through it. */
public class CountingOutputStream extends FilterOutputStream {
    private long count;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden so a block goes out in one call instead of FilterOutputStream's byte-by-byte
        // default, and len is added once.
        out.write(b, off, len);
        count += len;
    }

    public long getCount() {
        return count;
    }
}
