package com.dorsavia.io;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStream3 extends ByteArrayOutputStream {

    public ByteArrayOutputStream3() {
    }

    public ByteArrayOutputStream3(int size) {
        super(size);
    }

    /** The internal array, valid up to size(). */
    public byte[] getBuffer() {
        return buf;
    }

}
