/*
 * Encodes Object arrays as a 4-byte length followed by each element, where every element is
 * written and read through a SerializerPack that prefixes it with its class id, so arrays may hold
 * mixed and nested types. The byte-array and stream forms use the same layout, and a length of -1
 * stands for a null array.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public class ArraySerializer implements CustomSerializer<Object[]> {
    private final SerializerPack pack;

    public ArraySerializer(Serializers serializers, boolean compat) {
        // With compat set, element class ids take four bytes instead of one, so writer and reader
        // must agree on the flag.
        pack = compat ? new CompatSerializerPack(serializers) : new SerializerPack(serializers);
    }

    protected Object[] createList(int count) {
        return new Object[count];
    }

    public Object[] read(byte[] buffer, int[] pos) {
        int count = BAIO.readInt(buffer, pos);
        if (count == -1)
            return null;
        // Any other negative length is rejected rather than treated as null.
        if (count < 0)
            throw new RuntimeException("Stream corrupted: received length of " + count);
        Object[] list = createList(count);
        for (int i = 0; i < count; i++)
            list[i] = pack.deserialize(buffer, pos);
        return list;
    }

    public int write(byte[] buffer, int pos, Object[] obj) {
        if (obj == null)
            return BAIO.writeInt(-1, buffer, pos);
        int size = obj.length;
        int cur = pos;
        cur += BAIO.writeInt(size, buffer, cur);
        for (int i = 0; i < size; i++)
            cur += pack.serialize(obj[i], buffer, cur);
        // Returns the bytes written; for example, two null elements in non-compat mode give 4 + 1
        // + 1 = 6.
        return cur - pos;
    }

    public void serialize(Object[] obj, OutputStream out) throws IOException {
        if (obj == null) {
            IO.writeInt(out, -1);
        } else {
            int size = obj.length;
            IO.writeInt(out, size);
            for (int i = 0; i < size; i++)
                pack.serialize(obj[i], out);
        }
    }

    public Object[] deserialize(InputStream in) throws IOException {
        int count = IO.readInt(in);
        if (count == -1)
            return null;
        if (count < 0)
            throw new StreamCorruptedException("received length: " + count);
        Object[] list = createList(count);
        for (int i = 0; i < count; i++)
            list[i] = pack.deserialize(in);
        return list;
    }
}
