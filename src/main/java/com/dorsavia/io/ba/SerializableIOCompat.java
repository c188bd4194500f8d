/*
 * Stores any object as raw Java serialization bytes with no length prefix, so the reader has to
 * find where the object ends from the stream itself.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BASerializer;
import com.dorsavia.util.ExceptionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableIOCompat implements BASerializer<Object> {

    public static final SerializableIOCompat INSTANCE = new SerializableIOCompat();

    @Override
    public Object read(byte[] buf, int[] pos) {
        // ByteArrayInputStream caps its end at buf.length, so the stream covers everything from
        // pos[0] to the end of the buffer.
        ByteArrayInputStream bin = new ByteArrayInputStream(buf, pos[0], buf.length);
        try {
            Object result = new ObjectInputStream(bin).readObject();
            // available() counts the bytes left after the object, so buf.length minus it is the
            // absolute offset just past the object.
            pos[0] = buf.length - bin.available();
            return result;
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
            System.arraycopy(buf, 0, buffer, pos, buf.length);
            // Only the serialized bytes are counted, since no framing is written.
            return buf.length;
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }
}
