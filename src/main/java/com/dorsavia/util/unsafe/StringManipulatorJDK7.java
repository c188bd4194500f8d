/*
 * Handles `String` objects holding only a `char[] value` with no offset or count. The array length
 * is then the string length, and content starts at 0. Access goes through `Unsafe` on the `value`
 * field offset.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.codec.UTF8Encoder;

class StringManipulatorJDK7 extends StringManipulator {
    private static final long String_value = UnsafeTool.getField(String.class, "value");

    @Override
    public String newString(char []chars) {
        String s = new String("");
        // Only the array reference is replaced on a new empty string. The caller's array is kept
        // without copying.
        UnsafeTool.UNSAFE.putObject(s, String_value, chars);
        return s;
    }

    @Override
    void getAsciiBytes(String s, byte[] buf, int offset) {
        char[] value = (char[]) UnsafeTool.UNSAFE.getObject(s, String_value);
        // Walks the whole array, which in this layout is exactly the string, truncating each char
        // to its low byte.
        for (int i = 0; i < value.length; i++) {
            buf[i + offset] = (byte) value[i];
        }
    }

    @Override
    int getOffset(String s) {
        return 0;
    }

    @Override
    char[] getChars(String s) {
        return (char[]) UnsafeTool.UNSAFE.getObject(s, String_value);
    }

    @Override
    int encodeString(String s, byte []dst, int pos) {
        // Content starts at index 0, so the encoded window is `[0, length)`.
        return UTF8Encoder.encodeFromChars(UnsafeTool.getChars(s), 0, s.length(), dst, pos, dst.length - pos);
    }

    @Override
    int encodeStringBuilder(StringBuilder s, byte []dst, int pos) {
        char[] value = (char[])UnsafeTool.UNSAFE.getObject(s, stringBuilder_value);
        return UTF8Encoder.encodeFromChars(value, 0, s.length(), dst, pos, dst.length - pos);
    }
}
