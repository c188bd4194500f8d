/*
 * Writes an Object[] as an int length followed by each element through Serialization.serialize, so
 * every element carries its own class id and one array may mix types. Reading reverses this and
 * always yields a plain Object[].
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

class ObjectArraySerializer implements Serializer<Object[]> {
    public ObjectArraySerializer() {
    }

    public void serialize(Object[] arr, OutputStream out) throws IOException {
        if (arr == null) IO.writeInt(out, -1);
        else {
            IO.writeInt(out, arr.length);
            for (int i = 0; i < arr.length; i++)
                Serialization.serialize(arr[i], out);
        }
    }

    public Object[] deserialize(InputStream in) throws IOException {
        int len = IO.readInt(in);
        // A length of -1 encodes a null array, so any lower length can only come from a damaged
        // stream.
        if (len < -1) throw new StreamCorruptedException("Negative array length!");
        else if (len == -1) return null;
        Object[] arr = new Object[len];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Serialization.deserialize(in);
        }
        return arr;
    }
}
