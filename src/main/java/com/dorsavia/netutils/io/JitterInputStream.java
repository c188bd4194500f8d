/*
 * Caps each bulk read at a random length so callers see data arrive in varied chunk sizes;
 * single-byte reads are not affected.
 */
package com.dorsavia.netutils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JitterInputStream extends FilterInputStream {
    private final int minLen;
    private final int maxLen;

    protected JitterInputStream(InputStream in, int minLen, int maxLen) {
        super(in);
        this.minLen = minLen;
        this.maxLen = maxLen;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Math.random() is below 1 and the cast truncates, so with minLen 10 and maxLen 20 the cap
        // is 10 to 19.
        int max = (int) (minLen + (Math.random() * (maxLen - minLen)));
        return super.read(b, off, Math.min(max, len));
    }

}
