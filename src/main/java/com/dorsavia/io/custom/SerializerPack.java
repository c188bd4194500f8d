/*
 * Writes and reads single values of any registered type by prefixing each with a class id, then
 * handing the body to the serializer that Serializers maps to that class or id. Null is written as
 * the NULL id with no body. The four protected class-id hooks default to one byte. They are
 * overridden together to change the id width, and classIdLen must equal that width so byte-array
 * offsets line up.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.ClassID;
import com.dorsavia.io.Serializer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerializerPack {
    private final Serializers serializers;
    /**
     * Bytes taken by one class id in the byte-array form; serialize adds it to the body length.
     */
    private final int classIdLen;
    private static final Log log = Logging.get(CompatSerializerPack.class);

    public SerializerPack(Serializers ser) {
        this(ser, 1);
    }

    protected SerializerPack(Serializers ser, int classIdLen) {
        this.serializers = ser;
        this.classIdLen = classIdLen;
    }

    protected void writeClassId(OutputStream out, int classId) throws IOException {
        out.write(classId);
    }

    protected int readClassId(InputStream in) throws IOException {
        return in.read();
    }

    protected void writeClassId(byte[] buf, int pos, int classId) {
        BAIO.writeU8(classId, buf, pos);
    }

    protected int readClassId(byte[] buf, int[] pos) {
        return BAIO.readU8(buf, pos);
    }

    public final void serialize(Object obj, OutputStream out) throws IOException {
        if (obj == null) {
            writeClassId(out, ClassID.NULL);
        } else {
            Class<?> c = obj.getClass();
            // The serializer lookup falls back to the map or Java serializer for classes not
            // registered exactly, and getClassId applies the same fallbacks, so the id written
            // names the serializer used.
            CustomSerializer ser = serializers.getSerializer(c);
            if (ser == null) {
                throw new IOException("No serializer registered for class " + c.getName());
            }
            int key = serializers.getClassId(c);
            writeClassId(out, key);
            ser.serialize(obj, out);
        }
    }

    public final Object deserialize(InputStream in) throws IOException {
        int id = readClassId(in);
        if (id == ClassID.NULL)
            return null;
        Serializer ser = serializers.getSerializer(id);
        if (ser == null) {
            throw new IOException("No serializer registered for ID " + id);
        }
        return ser.deserialize(in);
    }

    public final int serialize(Object obj, byte[] buf, int pos) {
        if (obj == null) {
            writeClassId(buf, pos, ClassID.NULL);
            return classIdLen;
        }

        Class<?> c = obj.getClass();
        CustomSerializer ser = serializers.getSerializer(c);
        if (ser == null) {
            throw new RuntimeException("No serializer registered for class " + c.getName());
        }
        int classId = serializers.getClassId(c);
        writeClassId(buf, pos,  classId);
        // The body starts right after the id; for example, a compat pack writing a value whose
        // serializer writes 8 bytes returns 4 + 8 = 12.
        return classIdLen + ser.write(buf, pos + classIdLen, obj);
    }

    public final Object deserialize(byte[] buf, int[] pos) {
       // Byte-array reads are strict: an unknown id throws instead of yielding null.
       return deserialize(buf, pos, true);
    }

    private final Object deserialize(byte[] buf, int[] pos, boolean strict) {
        int id = readClassId(buf, pos);
        if (id == ClassID.NULL)
            return null;
        CustomSerializer<?> ser = serializers.getSerializer(id);
        if (ser == null) {
            if (strict) {
                throw new RuntimeException("No serializer registered for ID " + id);
            } else {
                log.warn("No serializer registered for ID %d: returning null instead.", id);
                return null;
            }
        }
        return ser.read(buf, pos);
    }
}
