/*
 * Serializes a nullable Short as a single BAIO short, with null written as the sentinel
 * Short.MIN_VALUE + 1.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class ShortIO implements BASerializer<Short> {

    public static final ShortIO INSTANCE = new ShortIO();

    @Override
    public Short read(byte[] buf, int[] pos) {
        short res = BAIO.readShort(buf, pos);
        // A real stored value of Short.MIN_VALUE + 1 is indistinguishable from null and reads back
        // as null.
        if (res == Short.MIN_VALUE + 1) {
            return null;
        }
        return res;
    }

    @Override
    public int write(byte[] buf, int pos, Short obj) {
        short val = obj == null ? Short.MIN_VALUE + 1 : obj.shortValue();
        return BAIO.writeShort(val, buf, pos);
    }

}
