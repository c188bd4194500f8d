/*
 * Encodes a set as an int count followed by each element through one fixed element Serializer,
 * with no class id per element. A count of -1 reads back as null and 0 as Collections.emptySet(),
 * which cannot be modified. Any other count fills a HashSet, so duplicate elements in the stream
 * collapse.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SetSerializer<V> implements Serializer<Set<V>> {
    private final Serializer<V> ser;
    public SetSerializer(Serializer<V> ser) {this.ser = ser;}

    @SuppressWarnings("unchecked")
    public Set<V> deserialize(InputStream in) throws IOException {
        int len = IO.readInt(in);
        if (len == -1) return null;
        else if (len == 0) return Collections.emptySet();
        HashSet<V> res = new HashSet<V>(len);
        for (int i=0; i<len; i++)
            res.add(ser.deserialize(in));
        return res;
    }

    public void serialize(Set<V> obj, OutputStream out) throws IOException {
        if (obj == null) IO.writeInt(out, -1);
        else {
            IO.writeInt(out, obj.size());
            for (V v : obj)
                ser.serialize(v, out);
        }
    }
}
