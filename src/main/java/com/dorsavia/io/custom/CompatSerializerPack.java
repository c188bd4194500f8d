/*
 * Switches a SerializerPack to 4-byte int class ids in both the stream and byte-array forms.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CompatSerializerPack extends SerializerPack {

    public CompatSerializerPack(Serializers ser) {
        // Passes 4 as the id length so byte-array serialize reports and skips the right number of
        // bytes before each value.
        super(ser, 4);
    }

    @Override
    protected void writeClassId(OutputStream out, int classId) throws IOException {
        IO.writeInt(out, classId);
    }

    @Override
    protected int readClassId(InputStream in) throws IOException {
        return IO.readInt(in);
    }

    @Override
    protected void writeClassId(byte[] buf, int pos, int classId) {
        BAIO.writeInt(classId, buf, pos);
    }

    @Override
    protected int readClassId(byte[] buf, int[] pos) {
        return BAIO.readInt(buf, pos);
    }
}
