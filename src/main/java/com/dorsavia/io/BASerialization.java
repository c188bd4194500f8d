package com.dorsavia.io;

import com.dorsavia.io.ba.BooleanIO;
import com.dorsavia.io.ba.ByteIO;
import com.dorsavia.io.ba.CharIO;
import com.dorsavia.io.ba.DateIO;
import com.dorsavia.io.ba.DoubleIO;
import com.dorsavia.io.ba.FloatIO;
import com.dorsavia.io.ba.IntIO;
import com.dorsavia.io.ba.LongIO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.io.ba.PrimArrayIO;
import com.dorsavia.io.ba.SerializableIO;
import com.dorsavia.io.ba.SerializableIOCompat;
import com.dorsavia.io.ba.ShortIO;
import com.dorsavia.io.ba.StringIO;

public class BASerialization {
    private static final BASerializer<?>[] bsers = new BASerializer[128];
    private static final BASerializer<?>[] bsers_compat;

    static {
        bsers[ClassID.BOOLEAN] = BooleanIO.INSTANCE;
        bsers[ClassID.INTEGER] = IntIO.INSTANCE;
        bsers[ClassID.ARRAY_INT] = PrimArrayIO.INT;
        bsers[ClassID.FLOAT] = FloatIO.INSTANCE;
        bsers[ClassID.DOUBLE] = DoubleIO.INSTANCE;
        bsers[ClassID.ARRAY_DOUBLE] = PrimArrayIO.DOUBLE;
        bsers[ClassID.ARRAY_BYTE] = PrimArrayIO.BYTE;
        bsers[ClassID.LONG] = LongIO.INSTANCE;
        bsers[ClassID.SHORT] = ShortIO.INSTANCE;
        bsers[ClassID.BYTE] = ByteIO.INSTANCE;
        bsers[ClassID.STRING] = StringIO.INSTANCE;
        bsers[ClassID.DATE] = DateIO.INSTANCE;
        bsers[ClassID.CHARACTER] = CharIO.INSTANCE;

        bsers[ClassID.MAP] = bsers[ClassID.HASHMAP] = MapIO.INSTANCE;

        bsers[ClassID.JAVA] = SerializableIO.INSTANCE;
    }

    private static final BASerializerPack tool = new BASerializerPack(bsers, false);

    static {
        bsers_compat = bsers.clone();
        bsers_compat[ClassID.MAP] = bsers_compat[ClassID.HASHMAP] = MapIO.INSTANCE_COMPAT;
        bsers_compat[ClassID.JAVA] = SerializableIOCompat.INSTANCE;
    }

    private static final BASerializerPack tool_compat = new BASerializerPack(bsers_compat, true);

    /**
     * Reads an object from a byte array.
     * @param buffer Input.
     * @param pos Position (updated).
     * @return Object.
     */
    public static final Object readObject(byte[] buffer, int[] pos) {
        return tool.readObject(buffer, pos);
    }

    /**
     * Writes an object to byte array.
     * @param buf Output.
     * @param pos Position.
     * @param obj Object.
     * @return Number of bytes written to buffer.
     */
    public static final int writeObject(byte[] buf, int pos, Object obj) {
        return tool.writeObject(buf, pos, obj);
    }

    /**
     * Reads an object written in the compatible format, with a 4-byte class id.
     * @param buffer Input.
     * @param pos Position (updated).
     * @return Object.
     */
    public static final Object readObjectCompat(byte[] buffer, int[] pos) {
        return tool_compat.readObject(buffer, pos);
    }

    /**
     * Writes an object to byte array in the compatible format, with a 4-byte class id.
     * @param buf Output.
     * @param pos Position.
     * @param obj Object.
     * @return Number of bytes written to buffer.
     */
    public static final int writeObjectCompat(byte[] buf, int pos, Object obj) {
        return tool_compat.writeObject(buf, pos, obj);
    }

    public static BASerializer<?> getSerializer(Class<?> cls) {
        return bsers[Serialization.getClassId(cls)];
    }

}
