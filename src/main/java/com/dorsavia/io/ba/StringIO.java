/*
 * Writes a String as a 4-byte int length followed by the encoded bytes, with a length of -1
 * marking null.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;
import com.dorsavia.util.unsafe.UnsafeTool;

public class StringIO implements BASerializer<String> {

    public static final StringIO INSTANCE = new StringIO();

    @Override
    public String read(byte[] buf, int[] pos) {
        int len = BAIO.readInt(buf, pos);
        if (len == -1) {
            return null;
        }
        if (len == 0) {
            // An empty string has no payload, so pos is already past the record.
            return "";
        }
        String res = new String(buf, pos[0], len);
        pos[0] += len;
        return res;
    }

    @Override
    public int write(byte[] buf, int pos, String obj) {
        if (obj == null) {
            BAIO.writeInt(-1, buf, pos);
            return 4;
        }
        // The bytes are encoded first at pos + 4 because their length is known only afterwards; it
        // then goes into the four reserved bytes.
        int len = UnsafeTool.encodeString(obj, buf, pos + 4);
        BAIO.writeInt(len, buf, pos);
        return len + 4;
    }
}
