/*
 * Serializes a nullable Long as a single long through BAIO, with null written as a fixed sentinel
 * constant.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class LongIO implements BASerializer<Long> {

    public static final LongIO INSTANCE = new LongIO();

    @Override
    public Long read(byte[] buf, int[] pos) {
        long res = BAIO.readLong(buf, pos);
        // A stored long equal to the sentinel is indistinguishable from null, so that exact value
        // reads back as null.
        if (res == -2251799813685248L) {
            return null;
        }
        return res;
    }

    @Override
    public int write(byte[] buf, int pos, Long obj) {
        long val = obj == null ? -2251799813685248L : obj.longValue();
        return BAIO.writeLong(val, buf, pos);
    }

}
