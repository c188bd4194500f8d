/*
 * Handles compact strings. The `value` field is a `byte[]`, and `coder` says whether it holds one
 * byte per char (`LATIN1`) or two bytes per char (`UTF16`) in native byte order. `encodeString`
 * and `encodeStringBuilder` read both fields through `Unsafe` and share `encodeBuf`. `encodeBuf`
 * copies Latin-1 bytes directly and expands non-ASCII ones, or encodes UTF-16 chars to UTF-8.
 * `newString` and `getChars` use the public API, so they copy. None of the encoders check the room
 * in `dst`; a short buffer throws `ArrayIndexOutOfBoundsException`.
 */
package com.dorsavia.util.unsafe;

import java.nio.ByteOrder;

class StringManipulatorJDK9 extends StringManipulator {
    private static final byte LATIN1 = 0;
    private static final byte UTF16 = 1;

    static final long String_value = UnsafeTool.getField(String.class, "value");
    static final long String_coder = UnsafeTool.getField(String.class, "coder");
    static final long StringBuilder_coder = UnsafeTool.getField(StringBuilder.class.getSuperclass(), "coder");

    /**
     * These shifts let `StringUTF16getChar` rebuild a char from two bytes in the platform's native
     * order. On big-endian hardware the first byte is the high byte; on little-endian it is the
     * low byte.
     */
    static int HI_BYTE_SHIFT;
    static int LO_BYTE_SHIFT;

    static {
        if (ByteOrder.BIG_ENDIAN.equals(ByteOrder.nativeOrder())) {
            HI_BYTE_SHIFT = 8;
            LO_BYTE_SHIFT = 0;
        } else {
            HI_BYTE_SHIFT = 0;
            LO_BYTE_SHIFT = 8;
        }
    }

    @Override
    String newString(char []chars) {
        return new String(chars);
    }

    @Override
    void getAsciiBytes(String s, byte[] buf, int offset) {
        byte coder = UnsafeTool.UNSAFE.getByte(s, String_coder);
        byte[] bytes = (byte[]) UnsafeTool.UNSAFE.getObject(s, String_value);

        if (coder == LATIN1) { // LATIN1
            // Latin-1 strings are copied byte for byte, so chars 0x80 to 0xFF keep their single
            // Latin-1 byte.
            System.arraycopy(bytes, 0, buf, offset, bytes.length);
        } else { // UTF16
            int len = s.length();
            for (int i = 0; i < len; i++) {
                // For UTF-16 strings each char is cut to its low byte.
                buf[i + offset] = (byte) StringUTF16getChar(bytes, i);
            }
        }
    }

    @Override
    int getOffset(String src) {
        return 0;
    }

    @Override
    char[] getChars(String s) {
        return s.toCharArray();
    }

    @Override
    int encodeString(String s, byte []dst, int pos) {
        byte coder = UnsafeTool.UNSAFE.getByte(s, String_coder);
        byte[] value = (byte[]) UnsafeTool.UNSAFE.getObject(s, String_value);
        int count = s.length();

        return encodeBuf(coder, value, count, dst, pos);
    }

    @Override
    int encodeStringBuilder(StringBuilder s, byte []dst, int pos) {
        byte coder = UnsafeTool.UNSAFE.getByte(s, StringBuilder_coder);
        byte[] value = (byte[]) UnsafeTool.UNSAFE.getObject(s, stringBuilder_value);
        int count = s.length();

        return encodeBuf(coder, value, count, dst, pos);
    }

    private static int encodeBuf(byte coder, byte[] value, int count, byte []dst, int pos) {
        if (coder ==  UTF16) {
            // `count << coder` turns the char count into a byte count (coder 1 doubles it);
            // `encodeUTF8_UTF16` halves it back.
            return encodeUTF8_UTF16(value, count << coder, dst, pos);
        }
        // Copies first on the hope that the text is pure ASCII, in which case the copy is already
        // valid UTF-8. Otherwise `encodeUTF8` rewrites the same region from `pos`. In both cases
        // `dst` needs at least `count` bytes free.
        System.arraycopy(value, 0, dst, pos, count);
        if (!hasNegatives(value, count)) {
            return count;
        }
        return encodeUTF8(value, count, dst, pos);
    }

    private static int encodeUTF8(final byte []src, final int len, final byte []buf, final int offset) {
        int x = offset;
        int from = 0;
        for (int i = from, sl = len; i < sl; i++) {
            byte c = src[i];
            if (c < 0) {
                // A Latin-1 byte of 0x80 or above becomes two UTF-8 bytes. For example 0xE9 gives
                // 0xC0|(0xE9>>6)=0xC3 and 0x80|(0xE9&0x3F)=0xA9.
                buf[x++] = (byte) ((0xc0 | (c & 0xff) >> 6));
                buf[x++] = (byte) (0x80 | (c & 0x3f));
            } else {
                buf[x++] = c;
            }
        }
        return x - offset;
    }

    private static boolean  hasNegatives(byte []bytes, final int len) {
        int from = 0;
        for (int i = from; i < len; i++) {
            if (bytes[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static int encodeUTF8_UTF16(final byte []val, final int len, final byte[] dst, final int offset) {
        int dp = offset;
        int sp = 0;
        int sl = len >> 1;
        // handle ASCII
        char c;
        // A fast pass copies the leading ASCII run one byte per char before the general loop.
        while (sp < sl && (c = StringUTF16getChar(val, sp)) < 0x80) {
            dst[dp++] = (byte) c;
            sp++;
        }
        while (sp < sl) {
            int uc;
            char c1 = StringUTF16getChar(val, sp++);
            if (c1 < 0x80) {
                dst[dp++] = (byte) c1;
            } else if (c1 < 0x800) {
                // Chars below 0x800 take two bytes, e.g. U+00E9 gives C3 A9.
                dst[dp++] = (byte)(0xc0 | (c1 >> 6));
                dst[dp++] = (byte)(0x80 | (c1 & 0x3f));
            } else if (!Character.isSurrogate(c1)) {
                // Other non-surrogate chars take three bytes, e.g. U+20AC gives E2 82 AC.
                dst[dp++] = (byte) (0xe0 | (c1 >> 12));
                dst[dp++] = (byte) (0x80 | ((c1 >> 6) & 0x3f));
                dst[dp++] = (byte) (0x80 | (c1 & 0x3f));
            } else {
                // A surrogate that is not a high surrogate followed by a low one becomes a single
                // '?'. This covers a lone low surrogate and a high surrogate at the end. A valid
                // pair becomes a four-byte code point and also consumes the low surrogate.
                uc = -1;
                char c2;
                if (Character.isHighSurrogate(c1) && sp < sl &&
                    Character.isLowSurrogate(c2 = StringUTF16getChar(val, sp))) {
                    uc = Character.toCodePoint(c1, c2);
                }
                if (uc < 0) {
                    dst[dp++] = '?';
                } else {
                    dst[dp++] = (byte)(0xf0 | ((uc >> 18)));
                    dst[dp++] = (byte)(0x80 | ((uc >> 12) & 0x3f));
                    dst[dp++] = (byte)(0x80 | ((uc >> 6) & 0x3f));
                    dst[dp++] = (byte)(0x80 | (uc & 0x3f));
                    sp++;  // 2 chars
                }
            }
        }
        // Returns the number of bytes written, not the end position.
        return dp - offset;
    }

    private static char StringUTF16getChar(byte []val, int index) {
        // Doubles the char index into a byte index, because each UTF-16 char occupies two bytes.
        index <<= 1;
        return (char) ((((val[index++] & 0xFF) << HI_BYTE_SHIFT) |
                        ((val[index]   & 0xFF) << LO_BYTE_SHIFT)));
    }
}
