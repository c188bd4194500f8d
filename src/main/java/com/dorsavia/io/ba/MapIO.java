/*
 * Serializes a Map as an entry count followed by alternating key and value objects, each delegated
 * to BASerialization. Two shared instances pick the layout: the plain one marks a null map with a
 * count of -1, while the compat one puts a version byte first, uses 0 there for null, and routes
 * every key and value through the compat object methods. A map must be read with the same mode it
 * was written with, because the two layouts differ from the first byte.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.BASerializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapIO implements BASerializer<Map> {

    public static final MapIO INSTANCE = new MapIO();

    public static final MapIO INSTANCE_COMPAT = new MapIO(true);

    private static final int SERIAL_VERSION = 1;

    /**
     * Fixed at construction; selects the version-prefixed layout and the compat object readers and
     * writers.
     */
    private final boolean compat;

    public MapIO() {
        this(false);
    }

    private MapIO(boolean compat) {
        this.compat = compat;
    }

    @Override
    public Map read(byte[] buffer, int[] pos) {
        if (compat) {
            // Only zero is checked here; any other version byte is accepted and the count is read
            // next.
            int ver = BAIO.read8(buffer, pos);
            if (ver == 0) {
                return null;
            }
        }
        int count = BAIO.readInt(buffer, pos);
        if (count == -1) {
            return null;
        }
        HashMap<Object, Object> map = new HashMap<Object, Object>(count);
        for (int i = 0; i < count; i++) {
            if (compat) {
                // Java evaluates arguments left to right, so the key is read before its value,
                // matching the write order; a repeated key overwrites the earlier entry.
                map.put(BASerialization.readObjectCompat(buffer, pos), BASerialization.readObjectCompat(buffer, pos));
            } else {
                map.put(BASerialization.readObject(buffer, pos), BASerialization.readObject(buffer, pos));
            }
        }
        return map;
    }

    @Override
    public int write(byte[] buffer, final int pos, Map map) {
        if (compat) {
            return writeCompat(buffer, pos, map);
        }
        int cur = pos;
        if (map == null) {
            return BAIO.writeInt(-1, buffer, pos);
        }
        Set entrySet = map.entrySet();
        // cur advances by each written length, so cur - pos is the total byte count; an empty map
        // takes only the count field.
        cur += BAIO.writeInt(entrySet.size(), buffer, cur);

        for (Iterator<Map.Entry> i = entrySet.iterator(); i.hasNext();) {
            Map.Entry entry = i.next();
            cur += BASerialization.writeObject(buffer, cur, entry.getKey());
            cur += BASerialization.writeObject(buffer, cur, entry.getValue());
        }
        return cur - pos;
    }

    private int writeCompat(byte[] buffer, int pos, Map map) {
        int cur = pos;
        if (map == null) {
            // A null map costs just the single zero byte, with no count after it.
            return BAIO.write8(0, buffer, pos);
        }
        cur += BAIO.write8(SERIAL_VERSION, buffer, cur);
        Set entrySet = map.entrySet();
        cur += BAIO.writeInt(entrySet.size(), buffer, cur);

        for (Iterator<Map.Entry> i = entrySet.iterator(); i.hasNext();) {
            Map.Entry entry = i.next();
            cur += BASerialization.writeObjectCompat(buffer, cur, entry.getKey());
            cur += BASerialization.writeObjectCompat(buffer, cur, entry.getValue());
        }
        return cur - pos;
    }
}
