/*
 * Buffered stream that counts the bytes given to write(byte[], int, int) and lets a rolling log
 * swap in a new underlying stream.
 */
package com.dorsavia.logging.impl.async;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RollingOutputStream extends BufferedOutputStream {

    private long bytesWritten;

    public RollingOutputStream(OutputStream out, int size) {
        super(out, size);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        bytesWritten += len;
        super.write(b, off, len);
    }

    void setOutput(OutputStreamSupplier out) throws IOException {
        // The count restarts and the old stream is closed, ignoring errors. Bytes still in the
        // buffer reach whichever stream is installed when it next flushes.
        bytesWritten = 0;
        try {
            this.out.close();
        } catch (IOException ignored) {
        }
        this.out = out.get();
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    interface OutputStreamSupplier {

        OutputStream get() throws IOException;
    }
}
