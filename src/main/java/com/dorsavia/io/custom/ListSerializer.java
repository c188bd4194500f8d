/*
 * Encodes a List as a 4-byte element count followed by each element through a SerializerPack,
 * which tags every element with its class id. On read, elements go back in order into a new
 * ArrayList. A count of -1 is written for a null list.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ListSerializer implements CustomSerializer<List> {
    private final SerializerPack pack;

    public ListSerializer(Serializers serializers, boolean compat) {
        // The compat flag picks 4-byte element class ids over 1-byte ones and must match on both
        // ends.
        pack = compat ? new CompatSerializerPack(serializers) : new SerializerPack(serializers);
    }

    protected List<Object> createList(int count) {
        return new ArrayList(count);
    }

    public List read(byte[] buffer, int[] pos) {
        int count = BAIO.readInt(buffer, pos);
        // Any negative count, not just -1, is read back as null.
        if (count < 0)
            return null;
        List<Object> list = createList(count);
        for (int i = 0; i < count; i++)
            list.add(pack.deserialize(buffer, pos));
        return list;
    }

    public int write(byte[] buffer, int pos, List obj) {
        if (obj == null)
            return BAIO.writeInt(-1, buffer, pos);
        int size = obj.size();
        int cur = pos;
        cur += BAIO.writeInt(size, buffer, cur);
        for (int i = 0; i < size; i++)
            cur += pack.serialize(obj.get(i), buffer, cur);
        return cur - pos;
    }

    public void serialize(List obj, OutputStream out) throws IOException {
        if (obj == null) {
            IO.writeInt(out, -1);
        } else {
            int size = obj.size();
            IO.writeInt(out, size);
            for (int i = 0; i < size; i++)
                pack.serialize(obj.get(i), out);
        }
    }

    public List deserialize(InputStream in) throws IOException {
        int count = IO.readInt(in);
        if (count < 0)
            return null;
        List<Object> list = createList(count);
        for (int i = 0; i < count; i++)
            list.add(pack.deserialize(in));
        return list;
    }
}
