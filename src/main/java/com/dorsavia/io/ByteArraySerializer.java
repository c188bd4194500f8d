/*
 * Writes a byte array as a 4-byte length followed by its raw bytes, with length -1 marking null.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

class ByteArraySerializer implements Serializer<byte[]> {
    public ByteArraySerializer() {
    }

    @Override
    public void serialize(byte[] arr, OutputStream out) throws IOException {
        if (arr == null)
            IO.writeInt(out, -1);
        else {
            IO.writeInt(out, arr.length);
            out.write(arr);
        }
    }

    @Override
    public byte[] deserialize(InputStream in) throws IOException {
        int len = IO.readInt(in);

        // A length below -1 cannot come from serialize, so the stream is treated as corrupt rather
        // than allocating.
        if (len < -1)
            throw new StreamCorruptedException("Negative array length!");
        else if (len == -1)
            return null;
        else {
            byte[] arr = new byte[len];
            IO.readFully(in, arr);
            return arr;
        }
    }
}
