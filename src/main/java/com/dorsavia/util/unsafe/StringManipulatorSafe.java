/*
 * Fallback that uses only the public `String` API, picked when the optimised layouts are disabled
 * by property or not recognised. Every method works on a copy of the text.
 */
package com.dorsavia.util.unsafe;

import java.nio.charset.Charset;

class StringManipulatorSafe extends StringManipulator {

    @Override
    public String newString(char []chars) {
        return new String(chars);
    }

    @Override
    void getAsciiBytes(String s, byte[] buf, int offset) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Keeps only the low byte of each char, as the `Unsafe` variants do, so only ASCII
            // survives unchanged.
            buf[i + offset] = (byte) chars[i];
        }
    }

    @Override
    char[] getChars(String s) {
        return s.toCharArray();
    }

    @Override
    int getOffset(String src) {
        return 0;
    }

    @Override
    int encodeString(String s, byte []dst, int pos) {
        // Encodes into a temporary array and then copies it. The copy throws if `dst` lacks room
        // from `pos`, and the return value is the byte count written.
        byte []bytes = s.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(bytes, 0, dst, pos, bytes.length);
        return bytes.length;
    }

    @Override
    int encodeStringBuilder(StringBuilder s, byte []dst, int pos) {
        byte []bytes = s.toString().getBytes(Charset.forName("UTF-8"));
        System.arraycopy(bytes, 0, dst, pos, bytes.length);
        return bytes.length;
    }
}
