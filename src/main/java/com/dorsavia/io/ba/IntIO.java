/*
 * Serializes a nullable Integer as a single int through BAIO, with null written as the sentinel
 * Integer.MIN_VALUE + 1.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class IntIO implements BASerializer<Integer> {

    public static final IntIO INSTANCE = new IntIO();

    @Override
    public Integer read(byte[] buf, int[] pos) {
        int res = BAIO.readInt(buf, pos);
        // The sentinel is indistinguishable from a real value, so writing Integer.MIN_VALUE + 1
        // reads back as null.
        if (res == Integer.MIN_VALUE + 1) {
            return null;
        }
        return res;
    }

    @Override
    public int write(byte[] buf, int pos, Integer obj) {
        int val = obj == null ? Integer.MIN_VALUE + 1 : obj.intValue();
        return BAIO.writeInt(val, buf, pos);
    }

}
