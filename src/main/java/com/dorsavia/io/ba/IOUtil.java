package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.io.StringCoding;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.unsafe.UnsafeTool;

import java.nio.charset.Charset;

/**
 * utility methods for reading and writing tagged data
 */
public class IOUtil {

    private static final Log log = Logging.get(IOUtil.class);

    private static final StringCoding CODING = new StringCoding(Charset.forName("UTF-8"));

    /**
     * read a signed byte
     * 
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the read value, or def
     */
    public static final int read8(byte[] buf, int stop, int[] pos, byte fld, int def) {
        int offset = pos[0];
        if (offset < stop && buf[offset] == fld) {
            pos[0] += 2;
            return buf[offset + 1];
        } else {
            return def;
        }
    }

    /**
     * read a short value (positive range 0-65535)
     * 
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the read value, or def
     */
    public static final int read16(byte[] buf, int stop, int[] pos, byte fld, int def) {
        int offset = pos[0];
        if (offset < stop && buf[offset] == fld) {
            int val =
                    (((buf[offset + 1] & 0xFF) << 8) + ((buf[offset + 2] & 0xFF) << 0));
            pos[0] = offset + 3;
            return val;
        } else {
            return def;
        }
    }

    /**
     * write short value (positive range 0-65535)
     * 
     * @param val
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the number of written bytes
     */
    public static final int write16(int val, byte[] buf, int pos, byte fld, int def) {
        if (val == def) {
            return 0;
        }
        buf[pos] = fld;
        buf[pos + 1] = (byte) (val >>> 8);
        buf[pos + 2] = (byte) (val >>> 0);
        return 3;
    }

    /**
     * read an int
     * 
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the read value, or def
     */
    public static final int read32(byte[] buf, int stop, int[] pos, byte fld, int def) {
        int offset = pos[0];
        if (offset < stop && buf[offset] == fld) {
            int val =
                    (((buf[offset + 1] & 0xFF) << 24) + ((buf[offset + 2] & 0xFF) << 16) + ((buf[offset + 3] & 0xFF) << 8) + ((buf[offset + 4] & 0xFF) << 0));
            pos[0] = offset + 5;
            return val;
        } else {
            return def;
        }
    }

    /**
     * write an int
     * 
     * @param val
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the number of written bytes
     */
    public static final int write32(int val, byte[] buf, int pos, byte fld, int def) {
        if (val == def) {
            return 0;
        }
        buf[pos] = fld;
        buf[pos + 1] = (byte) (val >>> 24);
        buf[pos + 2] = (byte) (val >>> 16);
        buf[pos + 3] = (byte) (val >>> 8);
        buf[pos + 4] = (byte) (val >>> 0);
        return 5;
    }

    /**
     * read a double
     * 
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the read value, or def
     */
    public static final double readDouble(byte[] buf, int stop, int[] pos, byte fld, double def) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            double val =
                    Double.longBitsToDouble((((long) buf[off + 1]) << 56) +
                            (((long) (buf[off + 2] & 0xFF)) << 48) +
                            (((long) (buf[off + 3] & 0xFF)) << 40) + (((long) (buf[off + 4] & 0xFF)) << 32) + (((long) (buf[off + 5] & 0xFF)) << 24) + (((buf[off + 6] & 0xFF)) << 16) + ((buf[off + 7] & 0xFF) << 8) + ((buf[off + 8] & 0xFF) << 0));
            pos[0] = off + 9;
            return val;
        } else {
            return def;
        }
    }

    public static final int writeDouble(double val, byte[] buf, int pos, byte fld, double def) {
        if (val == def) {
            return 0;
        }
        buf[pos] = fld;
        long v = Double.doubleToLongBits(val);
        buf[pos + 1] = (byte) (v >>> 56);
        buf[pos + 2] = (byte) (v >>> 48);
        buf[pos + 3] = (byte) (v >>> 40);
        buf[pos + 4] = (byte) (v >>> 32);
        buf[pos + 5] = (byte) (v >>> 24);
        buf[pos + 6] = (byte) (v >>> 16);
        buf[pos + 7] = (byte) (v >>> 8);
        buf[pos + 8] = (byte) (v >>> 0);
        return 9;
    }

    /**
     * read a long
     * 
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the read value, or def
     */
    public static final long readLong(byte[] buf, int stop, int[] pos, byte fld, long def) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            long val =
                    ((((long) buf[off + 1]) << 56) +
                            (((long) (buf[off + 2] & 0xFF)) << 48) +
                            (((long) (buf[off + 3] & 0xFF)) << 40) + (((long) (buf[off + 4] & 0xFF)) << 32) + (((long) (buf[off + 5] & 0xFF)) << 24) + (((buf[off + 6] & 0xFF)) << 16) + ((buf[off + 7] & 0xFF) << 8) + ((buf[off + 8] & 0xFF) << 0));
            pos[0] = off + 9;
            return val;
        } else {
            return def;
        }
    }

    /**
     * write a 64bit long
     * 
     * @param val
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the number of written bytes
     */
    public static final int write64(long val, byte[] buf, int pos, byte fld, long def) {
        if (val == def) {
            return 0;
        }
        buf[pos] = fld;
        buf[pos + 1] = (byte) (val >>> 56);
        buf[pos + 2] = (byte) (val >>> 48);
        buf[pos + 3] = (byte) (val >>> 40);
        buf[pos + 4] = (byte) (val >>> 32);
        buf[pos + 5] = (byte) (val >>> 24);
        buf[pos + 6] = (byte) (val >>> 16);
        buf[pos + 7] = (byte) (val >>> 8);
        buf[pos + 8] = (byte) (val >>> 0);
        return 9;
    }

    /**
     * read a String, optimized for ASCII
     * 
     * @param buf
     * @param pos
     * @param fld
     * @return the read value, or null
     */
    public static final String readASCIIWord(byte[] buf, int stop, int[] pos, byte fld) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            off += 1;
            int len = buf[off] & 0xFF;
            if (len == 0) {
                off += 1;
                pos[0] = off;
                return "";
            }
            char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                off += 1;
                chars[i] = (char) buf[off];
            }
            pos[0] = off + 1;
            return UnsafeTool.newString(chars);
        } else {
            return null;
        }

    }

    /**
     * read a String
     * 
     * @param buf
     * @param pos
     * @param fld
     * @return the read value, or null
     */
    public static final String readWord(byte[] buf, int stop, int[] pos, byte fld) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            int l = buf[off + 1] & 0xFF;
            if (l == 0) {
                pos[0] = off + 2;
                return "";
            }
            String val = new String(buf, off + 2, l);
            pos[0] = off + 2 + l;
            return val;
        } else {
            return null;
        }
    }

    /**
     * read a String using UTF-8
     * 
     * @param buf
     * @param pos
     * @param fld
     * @return the read value, or null
     */
    public static final String readUTF8Word(byte[] buf, int stop, int[] pos, byte fld) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            int l = buf[off + 1] & 0xFF;
            if (l == 0) {
                pos[0] = off + 2;
                return "";
            }
            String val = CODING.decode(buf, off + 2, l);
            pos[0] = off + 2 + l;
            return val;
        } else {
            return null;
        }
    }

    /**
     * read a String using UTF-8 with 32bit length
     * 
     * @param buf
     * @param pos
     * @param fld
     * @return the read value, or null
     */
    public static final String readString(byte[] buf, int stop, int[] pos, byte fld) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            pos[0] += 1;
            int l = BAIO.readInt(buf, pos);
            if (l == 0) {
                return "";
            }
            String val = CODING.decode(buf, pos[0], l);
            pos[0] += l;
            return val;
        } else {
            return null;
        }
    }

    /**
     * write a word, one byte per char
     * 
     * @param s
     * @param buf
     * @param pos
     * @param fld
     * @return the number of written bytes
     */
    public static final int writeWord(String s, byte[] buf, int pos, byte fld) {
        if (s == null) {
            return 0;
        }
        int len = s.length();
        if (len > IO.MAX_WORD_LENGTH) {
            log.warn("String too long (truncated at 254): " + s);
            len = IO.MAX_WORD_LENGTH;
        }
        buf[pos++] = fld;
        buf[pos++] = (byte) len;
        if (len > 0) {
            char[] chars = UnsafeTool.getChars(s);
            int off = UnsafeTool.getOffset(s);
            for (int i = 0; i < len; i++) {
                buf[pos++] = (byte) chars[off++];
            }
        }
        return len + 2;
    }

    /**
     * write a word using UTF-8
     * 
     * @param s
     * @param buf
     * @param pos
     * @param fld
     * @return the number of written bytes
     */
    public static final int writeUTF8Word(String s, byte[] buf, int pos, byte fld) {
        return writeUTF8Word(s, buf, pos, fld, true);
    }

    public static final int writeUTF8Word(String s, byte[] buf, int pos, byte fld, boolean warnIfTruncated) {
        if (s == null) {
            return 0;
        }
        byte[] b = CODING.getBytes(s);
        int l = b.length;
        if (l > IO.MAX_WORD_LENGTH) {
            if (warnIfTruncated) {
                log.warn("String too long (truncated at 254): " + s);
            }
            l = IO.MAX_WORD_LENGTH;
        }
        buf[pos] = fld;
        buf[pos + 1] = (byte) l;
        if (l > 0) {
            for (int i = l - 1; i >= 0; i--) {
                buf[pos + 2 + i] = b[i];
            }
            return l + 2;
        } else {
            return 2;
        }
    }

    /**
     * write a String using UTF-8 with 32bit length
     * 
     * @param s
     * @param buf
     * @param pos
     * @param fld
     * @return the number of written bytes
     */
    public static final int writeString(String s, byte[] buf, int pos, byte fld) {
        if (s == null) {
            return 0;
        }
        buf[pos] = fld;
        int l = s.length();
        if (l > 0) {
            l = CODING.encode(s, buf, pos + 5);
        }
        BAIO.writeInt(l, buf, pos + 1);
        return l + 5;
    }

    /**
     * write a byte (range 0-255)
     * 
     * @param val
     * @param buf
     * @param pos
     * @param fld
     * @param def
     * @return the number of written bytes
     */
    public static final int write8(int val, byte[] buf, int pos, byte fld, int def) {
        if (val == def) {
            return 0;
        }
        buf[pos] = fld;
        buf[pos + 1] = (byte) val;
        return 2;
    }

    /**
     * read a boolean
     * 
     * @param buf
     * @param pos
     * @param fld
     * @return true if the field is present
     */
    public static final boolean readBoolean(byte[] buf, int stop, int[] pos, byte fld) {
        int offset = pos[0];
        if (offset < stop && buf[offset] == fld) {
            pos[0]++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * write a bool
     * 
     * @param val
     * @param buf
     * @param pos
     * @param fld
     * @return the number of written bytes
     */
    public static final int writeBoolean(boolean val, byte[] buf, int pos, byte fld) {
        if (val) {
            buf[pos] = fld;
            return 1;
        } else {
            return 0;
        }
    }

    public static final byte[] readBytes(byte[] buf, int stop, int[] pos, byte fld) {
        int off = pos[0];
        if (off < stop && buf[off] == fld) {
            int len = BAIO.readShort(buf, off + 1);
            byte[] res = new byte[len];
            System.arraycopy(buf, off + 3, res, 0, len);
            pos[0] += len + 3;
            return res;
        } else {
            return null;
        }
    }

    public static final int writeBytes(byte[] bytes, byte[] buf, int pos, byte fld) {
        if (bytes == null) {
            return 0;
        }
        buf[pos] = fld;
        BAIO.writeShort(bytes.length, buf, pos + 1);
        System.arraycopy(bytes, 0, buf, pos + 3, bytes.length);
        return bytes.length + 3;
    }

}
