package com.dorsavia.util;

import java.util.Arrays;

/**
 * A range of bytes usable as a hash key. update points it at another range without copying; a
 * clone owns a copy of the bytes.
 */
public final class MutableByteString implements Cloneable {

    private byte[] buf = Empty.BYTE_ARRAY;
    private int offset;
    private int length;
    private int hash;

    public MutableByteString update(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.offset = offset;
        this.length = length;
        int h = 1;
        for (int i = offset; i < offset + length; i++)
            h = 31 * h + buf[i];
        hash = h;
        return this;
    }

    @Override
    public MutableByteString clone() {
        return new MutableByteString().update(Arrays.copyOfRange(buf, offset, offset + length), 0, length);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MutableByteString))
            return false;
        MutableByteString s = (MutableByteString) o;
        return hash == s.hash && Arrays.equals(buf, offset, offset + length, s.buf, s.offset, s.offset + s.length);
    }
}
