/*
 * Static helpers for building and reading byte-array messages and java.util.Properties:
 * length-prefixed object serialization, map decoding, big-endian prefix concatenation and
 * key/value loading. Each concat variant allocates a fresh array and only reads its inputs.
 */
package com.dorsavia.ibus.util;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.util.Empty;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.Python;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class Util {
    public static final String msg(Throwable t) {
        return t.getClass().getSimpleName() + ": " + Python.or(t.getMessage(), "");
    }
    
    /**
     * Writes args as key/value pairs starting at pos: a 4-byte pair count (args.length / 2), then
     * each element serialized in order. Returns the bytes written so callers can advance their
     * cursor; e.g. four args give a count of 2 followed by four serialized objects.
     */
    public static int write(byte[] buf, int pos, Object... args) throws IOException {
        if (args.length % 2 == 1) {
            throw new IllegalArgumentException("Expected even nb of arguments, got "+ args.length);
        }
        int cur = pos;
        cur += BAIO.writeInt(args.length  / 2, buf, cur);
        for (int i=0; i < args.length; i++) {
            cur += BASerialization.writeObject(buf, cur, args[i]);
        }
        return cur - pos;
    }
    
    public static Map<?, ?> toMap(byte[] buf, int offset) throws IOException {
        // When fewer than five bytes remain after offset, e.g. length 10 with offset 6, the shared
        // empty map is returned without decoding; offset 5 would be decoded.
        if (offset >= buf.length - 4) {
            return Empty.MAP;
        }
        // The one-element array carries the read position into MapIO.
        return MapIO.INSTANCE.read(buf, new int[] { offset });
    }
    
    public static final byte[] concat(int v, byte[] buf) {
        // Prefixes buf with v in big-endian order, so v = 0x01020304 becomes bytes 01 02 03 04.
        return concat(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v }, buf);
    }
    
    public static final byte[] concatShort(int v, byte[] buf) {
        // Only the low 16 bits of v are kept, high byte first.
        return concat(new byte[] { (byte) (v >>> 8), (byte) v }, buf);
    }

    public static final byte[] concat(int v, byte[] buf, int off, int len) {
        byte[] res = new byte[len + 4];
        BAIO.writeInt(v, res, 0);
        System.arraycopy(buf, off, res, 4, len);
        return res;
    }
    
    public static final byte[] concat(byte[] buf1, byte[] buf2) {
        byte[] buf = new byte[buf1.length + buf2.length];
        System.arraycopy(buf1, 0, buf, 0, buf1.length);
        System.arraycopy(buf2, 0, buf, buf1.length, buf2.length);
        return buf;
    }
    
    public static final byte[] concat(byte b1, byte[] buf2) {
        byte[] buf = new byte[1 + buf2.length];
        buf[0] = b1;
        System.arraycopy(buf2, 0, buf, 1, buf2.length);
        return buf;
    }
    
    public static final byte[] concat24(byte b1, int i) {
        byte[] buf = new byte[4];
        buf[0] = b1;
        BAIO.writeInt24(i, buf, 1);
        return buf;
    }
    
    public static final byte[] concat(int i, int j) {
        byte[] buf = new byte[8];
        BAIO.writeInt(i, buf, 0);
        BAIO.writeInt(j, buf, 4);
        return buf;
    }
    
    public static final Properties toProperties(Object... props) {
        return addProperties(new Properties(), props);
    }
    
    public static final Properties addProperties(Properties info, Object... props) {
        if (props.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid number of arguments: "+ props.length);
        }
        // Each iteration consumes one key/value pair: i advances once in the body and once in the
        // loop header.
        for (int i=0; i < props.length; i ++) {
            Object key = props[i++];
            Object val = props[i];
            if (key instanceof PropertyInfo) {
                key = ((PropertyInfo)key).name;
            }
            // Null values are skipped, leaving any existing entry for that key as it was; other
            // values are stored as their toString().
            if (val != null) {
                info.put(key, val.toString());
            }
        }
        return info;
    }
}
