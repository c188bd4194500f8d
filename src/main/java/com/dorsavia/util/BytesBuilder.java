package com.dorsavia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A growable byte buffer written as UTF-8 text. The write position is also the length; reset and
 * position(int) move it back without clearing the bytes, so fields left as they were can be
 * skipped over.
 */
public final class BytesBuilder {

    private byte[] buf;
    private int pos;

    public BytesBuilder(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    private void ensure(int len) {
        if (len > buf.length)
            buf = Arrays.copyOf(buf, Math.max(len, buf.length * 2));
    }

    public BytesBuilder append(byte b) {
        ensure(pos + 1);
        buf[pos++] = b;
        return this;
    }

    public BytesBuilder append(char c) {
        if (c < 0x80)
            return append((byte) c);
        return encode(String.valueOf(c));
    }

    public BytesBuilder append(String s) {
        return encode(s == null ? "null" : s);
    }

    public BytesBuilder append(Object o) {
        return encode(String.valueOf(o));
    }

    public BytesBuilder append(char[] chars) {
        return append(chars, 0, chars.length);
    }

    public BytesBuilder append(char[] chars, int offset, int length) {
        return encode(java.nio.CharBuffer.wrap(chars, offset, length));
    }

    public BytesBuilder encode(StringBuilder s) {
        return encode((CharSequence) s);
    }

    /** Appends the characters as UTF-8. */
    public BytesBuilder encode(CharSequence s) {
        int n = s.length();
        ensure(pos + n * 3);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                buf[pos++] = (byte) c;
            } else if (c < 0x800) {
                buf[pos++] = (byte) (0xc0 | c >> 6);
                buf[pos++] = (byte) (0x80 | c & 0x3f);
            } else if (Character.isHighSurrogate(c) && i + 1 < n && Character.isLowSurrogate(s.charAt(i + 1))) {
                int cp = Character.toCodePoint(c, s.charAt(++i));
                buf[pos++] = (byte) (0xf0 | cp >> 18);
                buf[pos++] = (byte) (0x80 | cp >> 12 & 0x3f);
                buf[pos++] = (byte) (0x80 | cp >> 6 & 0x3f);
                buf[pos++] = (byte) (0x80 | cp & 0x3f);
            } else {
                if (Character.isSurrogate(c)) {
                    buf[pos++] = (byte) '?';
                    continue;
                }
                buf[pos++] = (byte) (0xe0 | c >> 12);
                buf[pos++] = (byte) (0x80 | c >> 6 & 0x3f);
                buf[pos++] = (byte) (0x80 | c & 0x3f);
            }
        }
        return this;
    }

    private BytesBuilder digits(int value, int count) {
        ensure(pos + count);
        for (int i = pos + count - 1; i >= pos; i--, value /= 10)
            buf[i] = (byte) ('0' + value % 10);
        pos += count;
        return this;
    }

    /** Appends the value on 3 digits, with leading zeros. */
    public BytesBuilder append3(int value) {
        return digits(value, 3);
    }

    /** Appends "yyyy-MM-dd HH:mm:ss.SSS". */
    public BytesBuilder appendCalendar(Calendar c) {
        digits(c.get(Calendar.YEAR), 4).append('-').digits(c.get(Calendar.MONTH) + 1, 2).append('-')
                .digits(c.get(Calendar.DAY_OF_MONTH), 2).append(' ').digits(c.get(Calendar.HOUR_OF_DAY), 2)
                .append(':').digits(c.get(Calendar.MINUTE), 2).append(':').digits(c.get(Calendar.SECOND), 2);
        return append('.').digits(c.get(Calendar.MILLISECOND), 3);
    }

    public BytesBuilder appendStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return encode(w.getBuffer());
    }

    /** Pads with spaces up to the given column. */
    public BytesBuilder align(int column) {
        while (pos < column)
            append((byte) ' ');
        return this;
    }

    public BytesBuilder space() {
        return append((byte) ' ');
    }

    public BytesBuilder newLine() {
        return append((byte) '\n');
    }

    /** Moves forward over bytes already there. */
    public BytesBuilder skip(int count) {
        ensure(pos + count);
        pos += count;
        return this;
    }

    public int position() {
        return pos;
    }

    public BytesBuilder position(int position) {
        ensure(position);
        pos = position;
        return this;
    }

    public BytesBuilder reset() {
        pos = 0;
        return this;
    }

    public int length() {
        return pos;
    }

    public void setLength(int length) {
        position(length);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, pos);
    }

    @Override
    public String toString() {
        return new String(buf, 0, pos, StandardCharsets.UTF_8);
    }
}
