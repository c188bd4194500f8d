/*
 * Maps value classes to Serializer instances and to small integer ids, so that serialize writes an
 * int id followed by the value's own encoding and deserialize reads the id back to pick the
 * serializer. Built-in serializers for boxed primitives, strings, dates, arrays, maps and
 * Java-serializable objects are registered in the static initializer, after which ids below 32 are
 * closed to register. Lookups by class first try an exact registered match, then fall back to the
 * map serializer for any Map and to Java serialization for any Serializable type. Several boxed
 * serializers reserve one bit pattern to stand for null and refuse to write a real value equal to
 * it.
 */
package com.dorsavia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Registry of serializers, looked up by class or by class id.
 */
public class Serialization {
    /**
     * Throwing here keeps the class static-only, even if the private constructor is reached
     * reflectively.
     */
    private Serialization() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    /**
     * The body is empty, but calling it still forces class initialization. That runs the static
     * registrations below, so callers can make sure they exist before looking up by id.
     */
    public static final void init() {
    }

    /**
     * Indexed by class id. A null slot means the id is unassigned, and getSerializer(int) returns
     * that null.
     */
    private static final Serializer<?>[] iToSer = new Serializer[256];
    /**
     * Holds exact classes only; subclasses are resolved by the Map and Serializable fallbacks
     * instead.
     */
    private static final HashMap<Class<?>, Serializer<?>> cToSer = new HashMap<Class<?>, Serializer<?>>();
    /**
     * When one serializer is registered for several classes, each class still gets its own id, so
     * a HashMap is tagged HASHMAP rather than MAP.
     */
    private static final HashMap<Class<?>, Integer> cToI = new HashMap<Class<?>, Integer>();
    /**
     * This is the lower bound that register enforces. It is 0 while the static block runs and
     * becomes 32 afterwards.
     */
    private static int MIN = 0;

    public static final Serializer<int[]> INT_ARRAY_SERIALIZER = new IntArraySerializer();
    public static final Serializer<double[]> DOUBLE_ARRAY_SERIALIZER = new DoubleArraySerializer();
    public static final Serializer<byte[]> BYTE_ARRAY_SERIALIZER = new ByteArraySerializer();
    public static final Serializer<Object[]> OBJECT_ARRAY_SERIALIZER = new ObjectArraySerializer();

    /**
     * A null Integer is written as this value. serialize rejects the real value -2147483647
     * (Integer.MIN_VALUE+1), so reading it back can only mean null.
     */
    public static final int INTEGER_NULL = Integer.MIN_VALUE+1;
    public static final Serializer<Integer> INTEGER_SERIALIZER = new Serializer<Integer>() {
        public void serialize(Integer obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeInt(out, INTEGER_NULL);
            else {
                int i = (int)obj;
                if (i == INTEGER_NULL) throw new IOException(i+" is the reserved value for (Integer)null");
                IO.writeInt(out, i);
            }
        }

        public Integer deserialize(InputStream in) throws IOException {
            int val = IO.readInt(in);
            if (val == INTEGER_NULL) return null;
            else return val;
        }
    };

    /**
     * Same scheme as INTEGER_NULL in 16 bits: -32767 marks null and is refused as a real value.
     */
    public static final short SHORT_NULL = Short.MIN_VALUE+1;
    public static final Serializer<Short> SHORT_SERIALIZER = new Serializer<Short>() {
        public void serialize(Short obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeShort(out, SHORT_NULL);
            else {
                short s = obj;
                if (s == SHORT_NULL) throw new IOException(s+" is the reserved value for (Short)null");
                IO.writeShort(out, s);
            }
        }

        public Short deserialize(InputStream in) throws IOException {
            short val = IO.readShort(in);
            if (val == SHORT_NULL) return null;
            else return new Short(val);
        }
    };

    /**
     * This reserved 64-bit pattern means null. serialize compares the raw bits from
     * doubleToLongBits against it, and deserialize checks the raw long before converting, so
     * neither test relies on comparing doubles.
     */
    public static final long DOUBLE_NULL = -0x0008000000000000l;
    public static final Serializer<Double> DOUBLE_SERIALIZER = new Serializer<Double>() {
        public void serialize(Double obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeLong(out, DOUBLE_NULL);
            else {
                double d = obj;
                if (Double.doubleToLongBits(d) == DOUBLE_NULL) throw new IOException(d+" is the reserved value for (Double)null");
                IO.writeDouble(out, d);
            }
        }

        public Double deserialize(InputStream in) throws IOException {
            long val = IO.readLong(in);
            if (val == DOUBLE_NULL) return null;
            else return new Double(Double.longBitsToDouble(val));
        }
    };

    /**
     * LONG_SERIALIZER uses this as its null marker, and a Long with exactly this value is rejected
     * on write.
     */
    public static final long LONG_NULL = -0x0008000000000000l;
    public static final Serializer<Long> LONG_SERIALIZER = new Serializer<Long>() {
        public void serialize(Long obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeLong(out, LONG_NULL);
            else {
                long d = obj;
                if (d == LONG_NULL) throw new IOException(d+" is the reserved value for (Long)null");
                IO.writeLong(out, d);
            }
        }

        public Long deserialize(InputStream in) throws IOException {
            long val = IO.readLong(in);
            if (val == LONG_NULL) return null;
            else return new Long(val);
        }
    };

    /**
     * The null marker is compared with raw int bits. Both directions go through floatToIntBits and
     * intBitsToFloat, so a float travels as its 32-bit pattern.
     */
    public static final int FLOAT_NULL = 0xffc00000;
    public static final Serializer<Float> FLOAT_SERIALIZER = new Serializer<Float>() {
        public void serialize(Float obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeInt(out, FLOAT_NULL);
            else {
                float d = obj;
                if (Float.floatToIntBits(d) == FLOAT_NULL) throw new IOException(d+" is the reserved value for (Float)null");
                IO.writeInt(out, Float.floatToIntBits(d));
            }
        }

        public Float deserialize(InputStream in) throws IOException {
            int val = IO.readInt(in);
            if (val == FLOAT_NULL) return null;
            else return new Float(Float.intBitsToFloat(val));
        }
    };

    /**
     * A char travels as a 16-bit short, and the short 0xfffe stands for null on both sides.
     */
    public static final Serializer<Character> CHARACTER_SERIALIZER = new Serializer<Character>() {
        public void serialize(Character obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeShort(out, (short) 0xfffe);
            else IO.writeShort(out, (short) (char) obj);
        }

        public Character deserialize(InputStream in) throws IOException {
            short val = IO.readShort(in);
            if (val == (short) 0xfffe) return null;
            else return new Character((char) val);
        }
    };

    /**
     * A Date travels as epoch milliseconds from getTime, and -1 is read back as null.
     */
    public static final Serializer<Date> DATE_SERIALIZER = new Serializer<Date>() {
        public void serialize(Date obj, OutputStream out) throws IOException {
            if (obj == null) IO.writeLong(out, -1);
            else IO.writeLong(out, obj.getTime());
        }

        public Date deserialize(InputStream in) throws IOException {
            long val = IO.readLong(in);
            if (val == -1) return null;
            else return new Date(val);
        }
    };

    /**
     * Each value is one raw byte with no null marker, so a null Byte is written as 0.
     */
    public static final Serializer<Byte> BYTE_SERIALIZER = new Serializer<Byte>() {
        public void serialize(Byte obj, OutputStream out) throws IOException {
            if (obj == null) out.write(0);
            else out.write((int) obj.byteValue());
        }

        public Byte deserialize(InputStream in) throws IOException {
            // read() returns -1 only at end of stream, so that case becomes an EOFException rather
            // than a byte.
            int b = in.read();
            if (b == -1) throw new EOFException();
            else return new Byte((byte) (b & 0xff));
        }
    };

    public static final Serializer<String> STRING_SERIALIZER = new Serializer<String>() {
        public void serialize(String obj, OutputStream out) throws IOException {
            IO.writeString(out, obj);
        }

        public String deserialize(InputStream in) throws IOException {
            return IO.readString(in);
        }
    };

    /**
     * Same shape as STRING_SERIALIZER but uses IO.writeWord and readWord. It gets no class id in
     * the static block, so it is used only when passed directly.
     */
    public static final Serializer<String> WORD_SERIALIZER = new Serializer<String>() {
        public void serialize(String obj, OutputStream out) throws IOException {
            IO.writeWord(out, obj);
        }

        public String deserialize(InputStream in) throws IOException {
            return IO.readWord(in);
        }
    };

    /**
     * Each value is one byte: 0 for false, 1 for true, 0xff for null.
     */
    public static final Serializer<Boolean> BOOLEAN_SERIALIZER = new Serializer<Boolean>() {
        public void serialize(Boolean obj, OutputStream out) throws IOException {
            if (obj == null) out.write(0xff);
            else if ((boolean) obj) out.write(0x01);
            else out.write(0x00);
        }

        public Boolean deserialize(InputStream in) throws IOException {
            // At end of stream in.read() yields -1, which falls to default and is reported as
            // corruption like any other unknown byte.
            switch (in.read()) {
                case 0:
                    return Boolean.FALSE;
                case 1:
                    return Boolean.TRUE;
                case 0xff:
                    return null;
                default:
                    throw new StreamCorruptedException("Not a Boolean");
            }
        }
    };

    /**
     * Each call wraps the stream in a fresh ObjectOutputStream, so every value carries its own
     * stream header. deserialize likewise opens a fresh ObjectInputStream per value, so the two
     * must stay paired.
     */
    public static final Serializer<Serializable> JAVA_SERIALIZER = new Serializer<Serializable>() {
        public void serialize(Serializable obj, OutputStream out) throws IOException {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(obj);
        }

        public Serializable deserialize(InputStream in) throws IOException {
            ObjectInputStream ois = new ObjectInputStream(in);
            try {
                return (Serializable) ois.readObject();
            } catch (ClassNotFoundException e) {
                // ClassNotFoundException is not an IOException, so it is rethrown as one that
                // keeps only its message.
                throw new IOException("Class not found: " + e.getMessage());
            }
        }
    };

    /**
     * STACK_SERIALIZER is not registered under any id. A Throwable passed to serialize(Object)
     * therefore goes through the Serializable fallback instead.
     */
    public static final Serializer<Throwable> STACK_SERIALIZER = new StackSerializer();
    public static final Serializer<Map<?, ?>> MAP_SERIALIZER = new MapSerializer();

    // Ids below MIN are reserved for the built-in serializers registered below.
    public static final synchronized <T> void register(int classId, final Class<? extends T> classObj, final Serializer<? extends T> ser) {
        // Accepted ids run from MIN to 254, and each id can be taken once. Registering a class
        // again under a new id overwrites its cToSer and cToI entries, while the old id keeps its
        // serializer.
        if ((classId < MIN) || (classId >= 255)) throw new IllegalArgumentException("Invalid classId");
        else if (iToSer[classId] != null) throw new RuntimeException("Class ID " + classId + " already registered");
        iToSer[classId] = ser;
        cToSer.put(classObj, ser);
        cToI.put(classObj, classId);
    }

    static {
        // The ids here are below 32, so MIN must be raised only after the last of these calls, or
        // they would be rejected.
        register(ClassID.INTEGER, Integer.class, INTEGER_SERIALIZER);
        register(ClassID.SHORT, Short.class, SHORT_SERIALIZER);
        register(ClassID.DOUBLE, Double.class, DOUBLE_SERIALIZER);
        register(ClassID.FLOAT, Float.class, FLOAT_SERIALIZER);
        register(ClassID.LONG, Long.class, LONG_SERIALIZER);
        register(ClassID.CHARACTER, Character.class, CHARACTER_SERIALIZER);
        register(ClassID.BOOLEAN, Boolean.class, BOOLEAN_SERIALIZER);
        register(ClassID.STRING, String.class, STRING_SERIALIZER);
        register(ClassID.DATE, Date.class, DATE_SERIALIZER);
        register(ClassID.JAVA, Serializable.class, JAVA_SERIALIZER);
        register(ClassID.ARRAY_INT, int[].class, INT_ARRAY_SERIALIZER);
        register(ClassID.ARRAY_DOUBLE, double[].class, DOUBLE_ARRAY_SERIALIZER);
        register(ClassID.BYTE, Byte.class, BYTE_SERIALIZER);
        register(ClassID.ARRAY_BYTE, byte[].class, BYTE_ARRAY_SERIALIZER);
        register(ClassID.ARRAY_OBJECT, Object[].class, OBJECT_ARRAY_SERIALIZER);
        register(ClassID.MAP, Map.class, MAP_SERIALIZER);
        // MAP_SERIALIZER sits under three ids, so streams tagged MAP, HASHMAP or HASHTABLE all
        // read back through it.
        register(ClassID.HASHMAP, HashMap.class, MAP_SERIALIZER);
        register(ClassID.HASHTABLE, Hashtable.class, MAP_SERIALIZER);
        MIN = 32;
    }

    /**
     * The four most common classes are checked by identity before the hash lookup. The ids
     * returned match what cToI holds for them.
     */
    public static final int getClassId(Class<?> cls) {
        if (cls == String.class) return ClassID.STRING;
        if (cls == Integer.class) return ClassID.INTEGER;
        if (cls == Double.class) return ClassID.DOUBLE;
        if (cls == Boolean.class) return ClassID.BOOLEAN;
        return getClassId2(cls);
    }

    /**
     * Checks the exact class first, then gives any Map the id MAP and any other Serializable the
     * id JAVA. This is the same fallback order as getSerializer(Class), so serialize writes an id
     * that matches the serializer it used. For example, an unregistered LinkedHashMap is a Map and
     * is tagged MAP.
     */
    private static int getClassId2(Class<?> cls) {
        Integer key = cToI.get(cls);
        if (key != null) return key;
        if (Map.class.isAssignableFrom(cls)) return ClassID.MAP;
        else if (Serializable.class.isAssignableFrom(cls)) return ClassID.JAVA;
        else throw new IllegalArgumentException("No classId for class " + cls.getName());
    }

    public static final int getClassId(Object obj) {
        // null has its own id with no payload after it.
        if (obj == null) return ClassID.NULL;
        return getClassId(obj.getClass());
    }

    public static final void serialize(Object obj, OutputStream out) throws IOException {
        if (obj == null) IO.writeInt(out, ClassID.NULL);
        else {
            Class<?> c = obj.getClass();
            Serializer ser = Serialization.getSerializer(c);
            // The serializer is looked up before the id, so a class with neither is reported as an
            // IOException here. Otherwise getClassId would raise an IllegalArgumentException.
            if (ser == null) throw new IOException("No serializer registered for class " + c.getName());
            int key = getClassId(c);
            IO.writeInt(out, key);
            ser.serialize(obj, out);
        }
    }

    /**
     * The id alone picks the serializer, so the stream must be read with the same registrations it
     * was written with.
     */
    public static final Object deserialize(InputStream in) throws IOException {
        int id = IO.readInt(in);
        if (id == ClassID.NULL) return null;
        Serializer<?> ser = Serialization.getSerializer(id);
        // Ids outside the array bounds and unassigned slots both arrive here as null.
        if (ser == null) throw new IOException("No serializer registered for ID " + id);
        return ser.deserialize(in);
    }

    /**
     * Decodes one value from the start of buf and leaves any trailing bytes unread.
     */
    public static <T> T toObject(byte[] buf, Serializer<T> ser) throws IOException {
        if ((buf == null) || (ser == null)) throw new NullPointerException();
        ByteArrayInputStream bin = new ByteArrayInputStream(buf);
        return ser.deserialize(bin);
    }

    public static <T> T toObject(Serializer<T> ser, byte[] buf, int offset, int length) throws IOException {
        if ((buf == null) || (ser == null)) throw new NullPointerException();
        // ByteArrayInputStream clamps offset+length to the end of the array.
        ByteArrayInputStream bin = new ByteArrayInputStream(buf, offset, length);
        return ser.deserialize(bin);
    }

    public static <T> byte[] toBytes(T obj, Serializer<T> ser) throws IOException {
        if (ser == null) throw new NullPointerException();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // obj may be null; whether that is accepted is up to ser.
        ser.serialize(obj, bout);
        return bout.toByteArray();
    }

    /**
     * Lookup order is the exact registered class, then any Map, then any Serializable, else null.
     */
    public static final Serializer<?> getSerializer(Class<?> c) {
        Serializer<?> ser = cToSer.get(c);
        if (ser != null) return ser;
        if (Map.class.isAssignableFrom(c)) return MAP_SERIALIZER;
        if (Serializable.class.isAssignableFrom(c)) return JAVA_SERIALIZER;
        return null;
    }

    static public Serializer<?> getSerializer(int classId) {
        // Bounds are checked against the 256-slot array, so a negative or too-large id returns
        // null instead of throwing.
        if ((classId < 0) || (classId >= iToSer.length)) return null;
        return iToSer[classId];
    }
}
