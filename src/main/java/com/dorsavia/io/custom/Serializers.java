/*
 * Keeps the registry that maps class ids to serializers and classes to both, so SerializerPack can
 * tag a value with an id and find the matching serializer on read. The constructor fills ids below
 * 32 with the built-in types from DefaultSerializer. It then swaps in the array, map and list
 * serializers, which nest back through this registry. Ids 32 to 254 are left for register until
 * lock is called. Class lookups try the exact class first, then fall back to the map serializer
 * for any Map and the Java serializer for any Serializable.
 */
package com.dorsavia.io.custom;

import com.dorsavia.io.BASerialization;
import com.dorsavia.io.ClassID;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class Serializers {
    private static final Log log = Logging.get(Serializers.class);
    /**
     * Ids below this are reserved for built-in types; register only accepts ids from here up to
     * 254.
     */
    private static final int MIN = 32;
    /**
     * Indexed by class id; 256 slots cover every one-byte id.
     */
    private final CustomSerializer<?>[] iToSer = new CustomSerializer[256];
    private final HashMap<Class<?>, CustomSerializer<?>> cToSer = new HashMap<Class<?>, CustomSerializer<?>>();
    private final HashMap<Class<?>, Integer> cToI = new HashMap<Class<?>, Integer>();
    public final CustomSerializer<Map> mapSerializer;
    public final ArraySerializer arraySerializer;
    public final ListSerializer listSerializer;
    private final CustomSerializer<?> javaSerializer;

    private boolean locked;

    public enum DefaultSerializer {
        INTEGER(ClassID.INTEGER, Integer.class),
        SHORT(ClassID.SHORT, Short.class),
        DOUBLE(ClassID.DOUBLE, Double.class),
        FLOAT(ClassID.FLOAT, Float.class),
        LONG(ClassID.LONG, Long.class),
        CHARACTER(ClassID.CHARACTER, Character.class),
        BOOLEAN(ClassID.BOOLEAN, Boolean.class),
        STRING(ClassID.STRING, String.class),
        DATE(ClassID.DATE, Date.class),
        JAVA(ClassID.JAVA, Serializable.class),
        ARRAY_INT(ClassID.ARRAY_INT, int[].class),
        ARRAY_DOUBLE(ClassID.ARRAY_DOUBLE, double[].class),
        BYTE(ClassID.BYTE, Byte.class),
        ARRAY_BYTE(ClassID.ARRAY_BYTE, byte[].class),
        ARRAY_OBJECT(ClassID.ARRAY_OBJECT, Object[].class),
        MAP(ClassID.MAP, Map.class),
        HASHMAP(ClassID.HASHMAP, HashMap.class),
        HASHTABLE(ClassID.HASHTABLE, Hashtable.class);

        public final int classId;
        public final Class<?> clz;
        public final CustomSerializer<?> serializer;

        static private final DefaultSerializer[] byId;

        static {
            // Sized to MIN, so every built-in class id must be below 32 or class initialisation
            // fails.
            byId = new DefaultSerializer[MIN];
            for (DefaultSerializer ds : DefaultSerializer.values()) {
                byId[ds.classId] = ds;
            }
        }

        DefaultSerializer(int classId, Class<?> cls) {
            this.classId = classId;
            this.clz = cls;
            // Built once per enum constant, so these wrapped serializers are shared by every
            // Serializers instance.
            this.serializer = new WrappingSerializer(Serialization.getSerializer(cls), BASerialization.getSerializer(cls));
        }

        DefaultSerializer(int classId, Class<?> cls, CustomSerializer<?> serializer) {
            this.classId = classId;
            this.clz = cls;
            this.serializer = serializer;
        }

        public static DefaultSerializer get(int classId) {
            if (classId < 0 || classId >= byId.length)
                throw new IllegalArgumentException("Invalid classId: " + classId);
            return byId[classId];
        }

    }

    public Serializers(boolean compat) {
        for (DefaultSerializer ds : DefaultSerializer.values()) {
            register0(ds.classId, ds.clz, ds.serializer);
        }
        // Taken before the overrides below, which leave the JAVA slot alone.
        javaSerializer = iToSer[DefaultSerializer.JAVA.classId];

        arraySerializer = new ArraySerializer(this, compat);
        mapSerializer = compat ? new CompatMapSerializer(this) : new MapSerializer(this);
        listSerializer = new ListSerializer(this, compat);

        // register0 overwrites, so these replace the built-in entries registered just above with
        // serializers that route elements back through this registry.
        register0(DefaultSerializer.ARRAY_OBJECT.classId, Object[].class, arraySerializer);
        register0(DefaultSerializer.MAP.classId, Map.class, mapSerializer);
        register0(DefaultSerializer.HASHMAP.classId, HashMap.class, mapSerializer);
        register0(DefaultSerializer.HASHTABLE.classId, Hashtable.class, mapSerializer);
        register0(19, List.class, listSerializer);
    }

    public synchronized Serializers lock() {
        // Only register checks this flag; register0 does not.
        this.locked = true;
        return this;
    }

    public boolean isStd(int classId) {
        return classId < MIN;
    }

    public synchronized <T> void register(int classId, Class<? extends T> classObj, CustomSerializer<? extends T> ser) {
        if (locked)
            throw new IllegalStateException("locked");
        // 255 is excluded; getClassId(Object) returns 0xff for null.
        if (classId < MIN || classId >= 255) {
            throw new IllegalArgumentException("Invalid classId: " + classId);
        }
        // Duplicate ids are refused here, but registering a class again under a new id replaces
        // its earlier class mappings.
        if (iToSer[classId] != null)
            throw new RuntimeException("Class ID " + classId + " already registered");
        log.info("Registering serializer %s for %s (id: %d)", ser, classObj, classId);
        register0(classId, classObj, ser);
    }

    private synchronized <T> void register0(int classId, Class<? extends T> classObj, CustomSerializer<? extends T> ser) {
        iToSer[classId] = ser;
        cToSer.put(classObj, ser);
        cToI.put(classObj, classId);
    }

    public synchronized boolean hasSerializer(Class<?> cls) {
        int classId = getClassId0(cls);
        if (classId == -1)
            return false;
        return iToSer[classId] != null;
    }

    public synchronized boolean hasSerializer(int classId) {
        // Only the user range is accepted, so asking about a built-in id throws even though it is
        // registered.
        if (classId < MIN || classId >= 255) {
            throw new IllegalArgumentException("Invalid classId: " + classId);
        }
        return iToSer[classId] != null;
    }

    private synchronized int getClassId0(Class<?> cls) {
        Integer classId = cToI.get(cls);
        if (classId != null)
            return classId;
        // For example, a TreeMap, which is not registered exactly, gets the MAP id; an ArrayList,
        // registered only under List, is Serializable and gets the JAVA id.
        if (Map.class.isAssignableFrom(cls))
            return DefaultSerializer.MAP.classId;
        if (Serializable.class.isAssignableFrom(cls))
            return DefaultSerializer.JAVA.classId;
        return -1;
    }

    public synchronized int getClassId(Class<?> cls) {
        int classId = getClassId0(cls);
        if (classId == -1)
            throw new IllegalArgumentException("No classId for class " + cls.getName());
        return classId;
    }

    public final int getClassId(Object obj) {
        // Null yields 0xff, outside the range register accepts.
        if (obj == null)
            return 0xff;
        return getClassId(obj.getClass());
    }

    public final synchronized <T> CustomSerializer<T> getSerializer(Class<T> c) {
        CustomSerializer<T> ser = (CustomSerializer<T>)cToSer.get(c);
        if (ser != null)
            return ser;
        else if (Map.class.isAssignableFrom(c))
            return (CustomSerializer<T>)mapSerializer;
        else if (Serializable.class.isAssignableFrom(c))
            return (CustomSerializer<T>)javaSerializer;
        else
            return null;
    }

    public final synchronized <T> CustomSerializer<T> getSerializerStrict(Class<T> c) {
        // Hashtable goes to the Java serializer here, although the constructor maps it to the map
        // serializer for the non-strict lookup.
        if (Hashtable.class == c)
            return (CustomSerializer<T>) javaSerializer;
        CustomSerializer<T> ser = (CustomSerializer<T>)cToSer.get(c);
        if (ser != null)
            return ser;
        // No Map or Serializable fallback here, unlike getSerializer.
        return null;
    }

    public synchronized CustomSerializer<?> getSerializer(int classId) {
        // Accepts built-in and user ids alike; unregistered slots return null, which
        // SerializerPack reports as an error.
        if (classId < 0 || classId >= 255) {
            throw new IllegalArgumentException("Invalid classId");
        }
        return iToSer[classId];
    }


    /**
     * Shared compat registry with 4-byte element ids, locked so nothing more can be registered.
     */
    public static final Serializers DEFAULTS = new Serializers(true).lock();
}
