package com.dorsavia.util;

import com.dorsavia.util.codec.AsciiTranscoder;

public class LogUtils {

    /**
     * A single transcoder shared by all callers of these static methods.
     */
    private static final AsciiTranscoder UTIL = new AsciiTranscoder();

    /**
     * {@link AsciiTranscoder#append(StringBuilder, byte[], int, int) Append} bytes as characters.
     * @return A new string that contains the bytes
     */
    public static final String toString(byte[] buf) {
        // Each call builds a new string; nothing is cached.
        return UTIL.append(new StringBuilder(), buf, 0, buf.length).toString();
    }

    /**
     * {@link AsciiTranscoder#append(StringBuilder, byte[], int, int) Append} bytes as characters.
     * @return A new string that contains the bytes
     */
    public static final String toString(byte[] buf, int offset) {
        // Converts from offset to the end of buf.
        return UTIL.append(new StringBuilder(), buf, offset, buf.length - offset).toString();
    }

    /**
     * {@link AsciiTranscoder#append(StringBuilder, byte[], int, int) Append} bytes as characters.
     * @return A new string that contains the bytes
     */
    public static final String toString(byte[] buf, int offset, int length) {
        return UTIL.append(new StringBuilder(), buf, offset, length).toString();
    }

    /**
     * @return This string as a new byte[] starting at offset with new length <tt>length</tt>
     */
    public static final byte[] toBytes(String s, int start, int length) {
        return UTIL.toBytes(s, start, length);
    }

    /**
     * Utility method.
     * @param s - the string to return as buffer
     *
     * @return Equivalent to <tt>{@link #toBytes(String, int, int) toBytes}(s, 0, s.length())</tt>
     */
    public static byte[] toBytes(String s) {
        // Converts the whole string.
        return UTIL.toBytes(s, 0, s.length());
    }
}
