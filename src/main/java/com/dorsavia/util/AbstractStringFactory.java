package com.dorsavia.util;

import com.dorsavia.io.BAIO;

public abstract class AbstractStringFactory implements StringFactory {

    /**
     * One string per char 0 to 255, cut from a single String, built once and shared by every
     * getChar call.
     */
    private static final String[] STR1 = initStr1();

    private static final String[] initStr1() {
        char[] ch = new char[256];
        for (int i = 0; i < ch.length; i++) {
            ch[i] = (char) i;
        }
        String s = new String(ch);
        String[] res = new String[256];
        for (int i = 0; i < res.length; i++) {
            res[i] = s.substring(i, i + 1);
        }
        return res;
    }

    /**
     * Returns the cached single-char string for the given byte
     */
    public String getChar(byte b) {
        // & 0xff turns a negative byte into 128 to 255; for example, (byte) -1 gives index 255.
        return STR1[b & 0xff];
    }

    /**
     * Reads a string of up to 254 chars, with the first byte being
     * the length and the value 255 meaning null.
     */
    @Override
    public String readWord(byte[] buf, int[] pos) {
        // pos is a one-element cursor advanced in place. Bytes {3, x, y, z} at offset 0 read three
        // chars and leave pos[0] at 4. Null and empty each use one byte.
        int off = pos[0], l = buf[off] & 0xff;
        if (l == 255) {
            pos[0]++;
            return null;
        }
        if (l == 0) {
            pos[0]++;
            return "";
        }
        String val = getString(buf, off + 1, l);
        pos[0] = off + 1 + l;
        return val;
    }

    @Override
    public final String readString(byte[] buf, int[] pos) {
        // Length -1 means null. readInt has already moved pos[0] past the length, so the payload
        // starts there.
        int l = BAIO.readInt(buf, pos);
        if (l == -1) {
            return null;
        }
        if (l == 0) {
            return "";
        }
        String val = getString(buf, pos[0], l);
        pos[0] += l;
        return val;
    }

}
