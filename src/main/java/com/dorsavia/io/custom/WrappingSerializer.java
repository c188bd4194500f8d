/*
 * Joins a stream Serializer and a byte-array BASerializer into one CustomSerializer. It passes
 * read and write to the byte-array half and serialize and deserialize to the stream half, with no
 * state shared between them.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BASerializer;
import com.dorsavia.io.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WrappingSerializer<T> implements CustomSerializer<T> {
    private final Serializer<T> ser;
    private final BASerializer<T> baser;

    public WrappingSerializer(Serializer<T> ser, BASerializer<T> baser) {
        this.ser = ser;
        this.baser = baser;
    }

    public T read(byte[] buffer, int[] pos) {
        return baser.read(buffer, pos);
    }

    public int write(byte[] buffer, int pos, T obj) {
        return baser.write(buffer, pos, obj);
    }

    public void serialize(T obj, OutputStream out) throws IOException {
        ser.serialize(obj, out);
    }

    public T deserialize(InputStream in) throws IOException {
        return ser.deserialize(in);
    }

    /**
     * Names both wrapped classes; register's log message prints this.
     */
    public String toString() {
        return "Serializer(" + ser.getClass().getName() + ", " + baser.getClass().getName() + ")";
    }
}
