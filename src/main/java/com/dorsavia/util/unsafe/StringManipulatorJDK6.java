/*
 * Handles `String` objects that hold a `char[]` plus `offset` and `count` fields, where a string
 * may be a window into a larger shared array. Reads go through `Unsafe` using field offsets
 * resolved once in the static fields. UTF-8 encoding hands the `(array, start, end)` window to
 * `UTF8Encoder`.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.codec.UTF8Encoder;

class StringManipulatorJDK6 extends StringManipulator {

    static final long String_value = UnsafeTool.getField(String.class, "value");

    private static final long String_offset = UnsafeTool.getField(String.class, "offset");

    static final long String_count = UnsafeTool.getField(String.class, "count");

    @Override
    public String newString(char []chars) {
        // A fresh `String` is built so that overwriting its fields does not disturb an interned
        // literal. The caller's array is stored as-is, so later changes to it show through the
        // string.
        String s = new String("");
        UnsafeTool.UNSAFE.putObject(s, String_value, chars);
        UnsafeTool.UNSAFE.putInt(s, String_count, chars.length);
        return s;
    }

    @Override
    void getAsciiBytes(String s, byte[] buf, int offset) {
        char[] value = (char[]) UnsafeTool.UNSAFE.getObject(s, String_value);
        int off = UnsafeTool.UNSAFE.getInt(s, String_offset);
        int count = UnsafeTool.UNSAFE.getInt(s, String_count);
        // Copies exactly `count` chars starting at the string's own offset, keeping only the low 8
        // bits of each, so only ASCII text survives intact.
        for (int i = 0; i < count; i++) {
            buf[i + offset] = (byte) value[i + off];
        }
    }

    @Override
    int getOffset(String s) {
        return UnsafeTool.UNSAFE.getInt(s, String_offset);
    }

    @Override
    char[] getChars(String s) {
        return (char[]) UnsafeTool.UNSAFE.getObject(s, String_value);
    }

    @Override
    int encodeString(String s, byte []dst, int pos) {
        int off = UnsafeTool.getOffset(s);
        // `UnsafeTool.getOffset` and `getChars` route back to the selected manipulator. The window
        // is `[off, off + length)`, and the room left in `dst` is passed as the limit.
        return UTF8Encoder.encodeFromChars(UnsafeTool.getChars(s), off, off + s.length(), dst, pos, dst.length - pos);
    }

    @Override
    int encodeStringBuilder(StringBuilder s, byte []dst, int pos) {
        // `StringBuilder` content always starts at index 0, and only its first `length()` chars
        // are live.
        int off = 0;
        char[] value = (char[])UnsafeTool.UNSAFE.getObject(s, stringBuilder_value);
        return UTF8Encoder.encodeFromChars(value, off, off + s.length(), dst, pos, dst.length - pos);
    }
}
