/*
 * Reads and writes tagged objects in a byte array: each value is a class id followed by the bytes
 * that the serializer registered for that id produces. The id is a single unsigned byte in the
 * normal format and a 4-byte big-endian int in the compat format, chosen once per instance.
 * Writers return the id width plus the serializer's byte count, so callers can advance their
 * offset by the result.
 */
package com.dorsavia.io;

class BASerializerPack {
    private final BASerializer<?>[] bsers;
    private final boolean compat;

    BASerializerPack(BASerializer<?>[] bsers, boolean compat) {
        this.bsers = bsers;
        this.compat = compat;
    }

    public final Object readObject(byte[] buffer, int[] pos) {
        // The compat choice must match the one used when writing, or the id width and every later
        // offset will be wrong.
        int classId = compat ? BAIO.readInt(buffer, pos) : BAIO.readU8(buffer, pos);

        if (classId == ClassID.NULL)
            return null;

        // The int[] position has already moved past the id, so the serializer starts at the
        // payload.
        return getSerializer(classId).read(buffer, pos);
    }

    public final int writeObject(byte[] buf, int pos, Object obj) {
        if (compat)
            return writeObjectCompat(buf, pos, obj);

        if (obj == null)
            return BAIO.writeU8(ClassID.NULL, buf, pos);

        int classId = Serialization.getClassId(obj);
        // writeU8 throws for ids outside 0..255, so the one-byte format cannot carry larger ids.
        BAIO.writeU8(classId, buf, pos);
        return getSerializer(classId).write(buf, pos + 1, obj) + 1;
    }

    private final int writeObjectCompat(byte[] buf, int pos, Object obj) {
        if (obj == null)
            return BAIO.writeInt(ClassID.NULL, buf, pos);

        int classId = Serialization.getClassId(obj);
        BAIO.writeInt(classId, buf, pos);
        return getSerializer(classId).write(buf, pos + 4, obj) + 4;
    }

    @SuppressWarnings("unchecked")
    private BASerializer<Object> getSerializer(int classId) {
        // An id beyond the table, or a negative one from a 4-byte compat read, raises
        // ArrayIndexOutOfBoundsException, which becomes IllegalArgumentException; an empty slot
        // fails the same way.
        try {
            BASerializer<Object> ser = (BASerializer<Object>) bsers[classId];
            if (ser == null)
                throw new IllegalArgumentException("unregistered classId: " + classId);
            return ser;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Illegal classId: " + classId);
        }
    }

    public BASerializer<?> getSerializer(Class<?> cls) {
        return bsers[Serialization.getClassId(cls)];
    }
}
