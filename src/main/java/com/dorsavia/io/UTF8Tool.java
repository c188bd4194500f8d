/*
 * Holds a UTF8Encoder plus reusable byte buffers. getBuffer hands out the one shared defaultSize
 * array whenever minSize fits, so its contents change between calls.
 */
package com.dorsavia.io;

import com.dorsavia.util.codec.UTF8Encoder;

public class UTF8Tool {
    public final UTF8Encoder encoder = new UTF8Encoder();
    private final byte[] buf;
    private final byte[] smallBuf = new byte[8];
    private final int defaultSize;

    public UTF8Tool(int defaultSize) {
        this.defaultSize = defaultSize;
        buf = new byte[defaultSize];
    }

    public byte[] getBuffer(int minSize) {
        // Returns a fresh array only when minSize exceeds defaultSize.
        return minSize <= defaultSize ? buf : new byte[minSize];
    }

    public byte[] getSmallBuffer() {
        return smallBuf;
    }
}
