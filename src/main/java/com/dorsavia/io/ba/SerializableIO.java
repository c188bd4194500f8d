/*
 * Stores any object with Java serialization, framed by a BAIO int byte length so the reader knows
 * exactly where the serialized block ends. write serializes into a temporary array first, then
 * copies it into the target buffer after the length; read wraps just that slice in an
 * ObjectInputStream. Checked failures on either side are rethrown unchecked through
 * ExceptionUtils.asRuntime.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;
import com.dorsavia.util.ExceptionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableIO implements BASerializer<Object> {

    public static final SerializableIO INSTANCE = new SerializableIO();

    @Override
    public Object read(byte[] buf, int[] pos) {
        int size = BAIO.readInt(buf, pos);
        ByteArrayInputStream bin = new ByteArrayInputStream(buf, pos[0], size);
        // pos moves past the whole block before deserializing, so the cursor depends only on the
        // stored length, not on how much the stream consumes.
        pos[0] += size;
        try {
            return new ObjectInputStream(bin).readObject();
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public int write(byte[] buffer, int pos, Object obj) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            byte[] buf = bout.toByteArray();
            pos += BAIO.writeInt(buf.length, buffer, pos);
            System.arraycopy(buf, 0, buffer, pos, buf.length);
            // The extra 4 covers the length prefix, pos having already been advanced past it.
            return buf.length + 4;
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }
}
