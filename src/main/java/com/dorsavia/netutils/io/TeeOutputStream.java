/*
 * Sends every write and flush to a main stream and then to a secondary one. Main-stream errors
 * always propagate, while a secondary error either propagates or, with allowFailures, is logged
 * and turns the secondary off for all later writes and flushes.
 */
package com.dorsavia.netutils.io;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
    private static final Log log = Logging.get(TeeOutputStream.class);
    private final OutputStream main;
    private final OutputStream other;
    private final boolean allowFailures;
    /**
     * Never cleared once set; close still closes the secondary but then logs its error instead of
     * throwing it.
     */
    private boolean out2Disabled;

    public TeeOutputStream(OutputStream out1, OutputStream out2, boolean allowFailures) {
        // The same instance is refused because every write would then reach it twice.
        if (out1 == null || out2 == null) {
            throw new NullPointerException();
        }
        if (out1 == out2) {
            throw new IllegalArgumentException("Both streams are the same");
        }
        this.main = out1;
        this.other = out2;
        this.allowFailures = allowFailures;
    }

    public TeeOutputStream(OutputStream out1, OutputStream out2) {
        this(out1, out2, false);
    }

    @Override
    public void write(int b) throws IOException {
        // The main stream is written first, so if it throws the secondary never receives those
        // bytes.
        main.write(b);
        if (!out2Disabled) {
            try {
                other.write(b);
            } catch (IOException ex) {
                handleErrorOnSecondary(ex);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        main.write(b, off, len);
        if (!out2Disabled) {
            try {
                other.write(b, off, len);
            } catch (IOException ex) {
                handleErrorOnSecondary(ex);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        main.flush();
        if (!out2Disabled) {
            try {
                other.flush();
            } catch (IOException ex) {
                handleErrorOnSecondary(ex);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // main is closed first, and other is closed even if that fails. An exception from either
        // close propagates, even with allowFailures, except one from a disabled secondary.
        try {
            main.close();
        } finally {
            if (!out2Disabled) {
                other.close();
            } else {
                try {
                    other.close();
                } catch (IOException ex) {
                    log.error("Error closing disabled alternate stream: " + ex);
                }
            }
        }
    }

    /**
     * Without allowFailures the exception is rethrown and out2Disabled stays false, so the next
     * write tries the secondary again.
     */
    private void handleErrorOnSecondary(IOException ex) throws IOException {
        if (allowFailures) {
            log.error("Error writing in alternate stream: " + ex + ". Disabling it.");
            out2Disabled = true;
        } else {
            throw ex;
        }
    }

}
