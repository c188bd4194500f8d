/*
 * Discards every write; flush and close keep OutputStream's empty defaults.
 */
package com.dorsavia.fmk2.util.file;

import java.io.OutputStream;

/** Discards all bytes. */
public class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
