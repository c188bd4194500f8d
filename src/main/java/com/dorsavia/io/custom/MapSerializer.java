/*
 * Encodes a Map as a 4-byte entry count followed by alternating keys and values, each written
 * through a SerializerPack with 1-byte class ids; a count of -1 stands for null. Unlike the compat
 * map form, it has no version byte, so the two layouts can't read each other's output.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapSerializer implements CustomSerializer<Map> {
    private final SerializerPack pack;

    public MapSerializer(Serializers serializers) {
        // Always uses the 1-byte class-id pack; there is no compat switch here.
        pack = new SerializerPack(serializers);
    }

    protected Map createMap(int count) {
        return new HashMap(count);
    }

    public Map read(byte[] buffer, int[] pos) {
        int count = BAIO.readInt(buffer, pos);
        // Every negative count reads as a null map.
        if (count < 0)
            return null;
        Map map = createMap(count);
        for (int i = 0; i < count; i++)
            map.put(pack.deserialize(buffer, pos), pack.deserialize(buffer, pos));
        return map;
    }

    public int write(byte[] buffer, int pos, Map obj) {
        if (obj == null)
            return BAIO.writeInt(-1, buffer, pos);

        int cur = pos;
        cur += BAIO.writeInt(obj.size(), buffer, cur);
        Iterator<Map.Entry> i = obj.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = i.next();
            cur += pack.serialize(entry.getKey(), buffer, cur);
            cur += pack.serialize(entry.getValue(), buffer, cur);
        }

        // Returns the bytes written: the count plus every tagged key and value.
        return cur - pos;
    }

    public void serialize(Map obj, OutputStream out) throws IOException {
        if (obj == null) {
            IO.writeInt(out, -1);
        } else {
            IO.writeInt(out, obj.size());
            Iterator<Map.Entry> i = obj.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = i.next();
                pack.serialize(entry.getKey(), out);
                pack.serialize(entry.getValue(), out);
            }
        }
    }

    public Map deserialize(InputStream in) throws IOException {
        int count = IO.readInt(in);
        if (count < 0)
            return null;
        Map map = createMap(count);
        for (int i = 0; i < count; i++)
            map.put(pack.deserialize(in), pack.deserialize(in));
        return map;
    }

}
