/*
 * Encodes a Map as a leading version byte, a 4-byte entry count and then each key followed by its
 * value. Keys and values go through a compat SerializerPack that uses 4-byte class ids. A version
 * byte of 0 marks a null map, and only version 1 is accepted on read, so the byte-array and stream
 * forms must both stay in step with SERIAL_VERSION.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompatMapSerializer implements CustomSerializer<Map> {
    private final SerializerPack pack;
    /**
     * Written as the first byte of every non-null map; 0 is reserved for null, so this must never
     * be 0.
     */
    private static final int SERIAL_VERSION = 1;

    public CompatMapSerializer(Serializers serializers) {
        this.pack = new CompatSerializerPack(serializers);
    }

    protected Map createMap(int count) {
        return new HashMap(count);
    }

    public Map read(byte[] buffer, int[] pos) {
        int version = BAIO.read8(buffer, pos) & 0xFF;
        if (version == 0)
            return null;

        if (SERIAL_VERSION != version)
            throw new RuntimeException("Serializer version mismatch: " + version + " != " + SERIAL_VERSION);

        int count = BAIO.readInt(buffer, pos);
        Map map = createMap(count);
        for (int i = 0; i < count; i++)
            map.put(pack.deserialize(buffer, pos), pack.deserialize(buffer, pos));
        return map;
    }

    public int write(byte[] buffer, int pos, Map obj) {
        if (obj == null)
            return BAIO.write8(0, buffer, pos);

        int cur = pos;
        cur += BAIO.write8(SERIAL_VERSION, buffer, pos);
        cur += BAIO.writeInt(obj.size(), buffer, cur);
        Iterator<Map.Entry> i = obj.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = i.next();
            cur += pack.serialize(entry.getKey(), buffer, cur);
            cur += pack.serialize(entry.getValue(), buffer, cur);
        }

        return cur - pos;
    }

    public void serialize(Map obj, OutputStream out) throws IOException {
        if (obj == null) {
            out.write(0);
        } else {
            out.write(SERIAL_VERSION);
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
        int ver = in.read();
        // InputStream.read returns -1 at end of stream, which is kept apart from the 0 null
        // marker.
        if (ver == -1)
            throw new EOFException();
        if (ver == 0)
            return null;
        if ((ver & 0xff) != SERIAL_VERSION)
            throw new StreamCorruptedException("Serializer version mismatch: " + (ver & 0xff) + " != " + SERIAL_VERSION);
        int count = IO.readInt(in);
        Map map = createMap(count);
        for (int i = 0; i < count; i++)
            map.put(pack.deserialize(in), pack.deserialize(in));
        return map;
    }

}
