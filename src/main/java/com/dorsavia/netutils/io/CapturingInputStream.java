/*
 * Copies every byte read from the wrapped input to a second output stream, like a tee on the read
 * path. A failed copy either propagates, or when allowWriteFailures is set is logged once and
 * turns copying off for the rest of the stream's life.
 */
package com.dorsavia.netutils.io;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.Check;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A CapturingInputStream acts like a T while reading off this stream.
 */

public class CapturingInputStream extends FilterInputStream {
    private static final Log log = Logging.get(CapturingInputStream.class);
    private final OutputStream out;
    private final boolean allowWriteFailures;
    /**
     * Set on the first tolerated write failure and never cleared; later reads pass through without
     * copying.
     */
    private boolean disabled;

    public CapturingInputStream(InputStream in, OutputStream out, boolean allowWriteFailures) {
        super(in);
        this.out = Check.notNull("output stream", out);
        this.allowWriteFailures = allowWriteFailures;
    }

    @Override
    public int read() throws IOException {
        int v = super.read();
        // Only the single-byte read closes the capture stream at end of input; the bulk read
        // leaves it open until close.
        if (v == -1) {
            Close.close(out);
        } else {
            if (!disabled) {
                try {
                    out.write(v);
                } catch (IOException ex) {
                    handleWriteError(ex);
                }
            }
        }
        return v;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        // Only positive counts are copied, so a -1 or 0 result writes nothing.
        if (read > 0) {
            if (!disabled) {
                try {
                    out.write(b, off, read);
                } catch (IOException ex) {
                    handleWriteError(ex);
                }
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // The capture stream is closed in finally, so it is closed even when closing the wrapped
        // input throws.
        try {
            super.close();
        } finally {
            Close.close(out);
        }
    }

    private void handleWriteError(IOException ex) throws IOException {
        if (allowWriteFailures) {
            log.warn("Error while writing data. Disabling capture: " + ex);
            disabled = true;
        } else {
            throw ex;
        }
    }

}
