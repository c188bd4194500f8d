/*
 * Gives callers the stream's internal array without copying; only the first size() bytes are
 * valid.
 */
package com.dorsavia.io;

import java.io.ByteArrayOutputStream;

@Deprecated
public class ByteArrayOutputStream2 extends ByteArrayOutputStream {

    public ByteArrayOutputStream2(int size) {
        super(size);
    }

    public byte[] getBuffer() {
        return buf;
    }

}
