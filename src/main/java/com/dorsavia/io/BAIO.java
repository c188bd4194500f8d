package com.dorsavia.io;

import com.dorsavia.util.Empty;
import com.dorsavia.util.codec.UTF8Encoder;
import com.dorsavia.util.unsafe.UnsafeTool;

import java.nio.charset.Charset;

/**
 * Serialization methods for byte arrays.
 */
public final class BAIO {
    
    /**
     * -1 byte.
     */
    private static final byte B255 = (byte)255;
    
    /**
     * Max uint32.
     */
    private static final long MAX_UINT32 = 4294967295L;    
    
    /**
     * Thread local buffer.
     */
    private static ThreadLocal<char[]> CBUF = new ThreadLocal<char[]>() {
        @Override protected synchronized char[] initialValue() {
            return new char[256];
        }
    };
    
    
    /**
     * Writes unsigned 8-bit value to a byte array.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Position in buffer.
     * @return Number of bytes written.
     */
    public static final int writeU8(int val, byte buf[], int pos) {
        if ((val & 0xFFFFFF00)!= 0) {
            throw new IllegalArgumentException(Integer.toString(val));
        }
        
        buf[pos] = (byte)val;
        return 1;
    }

    /** 
     * Writes signed 8-bit value to a byte array.
     * @param val Value data.
     * @param buf Output buffer.
     * @param pos Position in buffer.     
     * @return Number of bytes written.
     */
    public static final int write8(int val, byte buf[], int pos) {
        // Cast or check.
        if (val < Byte.MIN_VALUE || val > Byte.MAX_VALUE) {
            throw new IllegalArgumentException(Integer.toString(val));
        }

        buf[pos] = (byte)val;
        return 1;
    }

    /**
     * Writes int to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeInt(int val, byte buf[], int pos) {
        buf[pos] = (byte)(val >>> 24);
        buf[pos + 1] = (byte)(val >>> 16);
        buf[pos + 2] = (byte)(val >>> 8);
        buf[pos + 3] = (byte)(val);
        return 4;
    }

    /**
     * Writes int to byte array in little-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeInt32LE(final int val, byte[] buf, int pos) {
        buf[pos] = (byte)val;
        buf[pos + 1] = (byte)(val >>> 8);
        buf[pos + 2] = (byte)(val >>> 16);
        buf[pos + 3] = (byte)(val >>> 24);
        return 4;
    }

    /**
     * Writes long to byte array in little-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeInt64LE(final long val, byte[] buf, int pos) {
        buf[pos] = (byte)(val >>> 0);
        buf[pos + 1] = (byte)(val >>> 8);
        buf[pos + 2] = (byte)(val >>> 16);
        buf[pos + 3] = (byte)(val >>> 24);
        buf[pos + 4] = (byte)(val >>> 32);
        buf[pos + 5] = (byte)(val >>> 40);
        buf[pos + 6] = (byte)(val >>> 48);
        buf[pos + 7] = (byte)(val >>> 56);
        return 8;
    }

    /**
     * Writes unsigned 32-bit value in little-endian format.
     * @param val Value data.
     * @param buf Output buffer.
     * @param pos Position in buffer.     
     * @return Number of bytes written.
     */
    public static final int writeUInt32LE(long val, byte buf[], int pos) {
        if (val < 0 || val > MAX_UINT32) {
            throw new IllegalArgumentException(Long.toString(val));
        }

        buf[pos + 0] = (byte)(val);
        buf[pos + 1] = (byte)(val >>> 8);
        buf[pos + 2] = (byte)(val >>> 16);
        buf[pos + 3] = (byte)(val >>> 24);
        return 4;
    }    
    
    
    /**
     * Writes unsigned 32-bit integer to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeU32(long val, byte buf[], int pos) {
        if (val < 0 || val > MAX_UINT32) {
            throw new IllegalArgumentException(Long.toString(val));
        }
        
        buf[pos + 0] = (byte)((val >>> 24) & 0xFF);
        buf[pos + 1] = (byte)((val >>> 16) & 0xFF);
        buf[pos + 2] = (byte)((val >>> 8) & 0xFF);
        buf[pos + 3] = (byte)((val >>> 0) & 0xFF);
        return 4;
    }    

    /**
     * Writes unsigned 40-bit integer to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeU40(long val, byte buf[], int pos) {
        // Check input.
        if (val < 0) {
            throw new IllegalArgumentException(Long.toString(val));
        }

        buf[pos + 0] = (byte)((val >>> 32) & 0xFF);
        buf[pos + 1] = (byte)((val >>> 24) & 0xFF);
        buf[pos + 2] = (byte)((val >>> 16) & 0xFF);
        buf[pos + 3] = (byte)((val >>> 8) & 0xFF);
        buf[pos + 4] = (byte)((val >>> 0) & 0xFF);

        return 5;
    }
    
    /**
     * Writes int to byte array in big-endian format using the lower 3 bytes.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeInt24(int val, byte buf[], int pos) {
        buf[pos + 0] = (byte)((val >>> 16) & 0xFF);
        buf[pos + 1] = (byte)((val >>> 8) & 0xFF);
        buf[pos + 2] = (byte)(val & 0xFF);
        return 3;
    }

    /**
     * Writes short to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeShort(int val, byte buf[], int pos) {
        return writeShort((short)val, buf, pos);
    }

    /**
     * Writes short to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeShort(short val, byte buf[], int pos) {
        buf[pos] = (byte) (val >>> 8);
        buf[pos + 1] = (byte) (val);
        return 2;
    }

    /**
     * Writes double to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeDouble(double val, byte buf[], int pos) {
        return writeLong(Double.doubleToLongBits(val), buf, pos);
    }

    /**
     * Writes long to byte array in big-endian format.
     * @param v Value.
     * @param b Output buffer.
     * @param off Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeLong(long v, byte b[], int off) {
        b[off] = (byte)(v >>> 56);
        b[off + 1] = (byte)(v >>> 48);
        b[off + 2] = (byte)(v >>> 40);
        b[off + 3] = (byte)(v >>> 32);
        b[off + 4] = (byte)(v >>> 24);
        b[off + 5] = (byte)(v >>> 16);
        b[off + 6] = (byte)(v >>> 8);
        b[off + 7] = (byte)v;
        
        return 8;
    }
    
    /**
     * Reads unsigned 8-bit value from byte array.
     * @param buf Input buffer.
     * @param pos Position (updated).
     * @return Result.
     */
    public static final int readU8(byte[] buf, int pos[]) {
        int val = buf[pos[0]] & 0xFF;
        pos[0]++;
        return val;
    }    
    
    /**
     * Reads signed 8-bit value from byte array.
     * @param buf Input buffer.
     * @param pos Position (updated).
     * @return Result.
     */
    public static final int read8(byte[] buf, int pos[]) {
        int val = buf[pos[0]];
        pos[0]++;
        return val;
    }
    
    /**
     * Reads 32-bit integer in big-endian format from a byte array.
     * @param buf Input buffer.
     * @param pos Start position (updated).     
     * @return Result.
     */
    public static final int readInt(byte[] buf, int[] pos) {
        int offset = pos[0];
        int val = ((buf[offset] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) + ((buf[offset + 2] & 0xFF) << 8)
            + (buf[offset + 3] & 0xFF);
        pos[0] += 4;
        return val;
    }

    /**
     * Reads 32-bit integer in little-endian format from a byte array.
     * @param buf Input buffer.
     * @param offset Position.
     * @return Result.
     */
    public static final int readInt32LE(final byte[] buf, final int offset) {
        int ch4 = buf[offset] & 0xff;
        int ch3 = buf[offset + 1] & 0xff;
        int ch2 = buf[offset + 2] & 0xff;
        int ch1 = buf[offset + 3] & 0xff;
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
    }

    /**
     * Reads 64-bit integer in little-endian format from a byte array.
     * @param buf Input buffer.
     * @param offset Position.
     * @return Result.
     */
    public static final long readInt64LE(final byte[] buf, final int offset) {
        return  (buf[offset] & 0xff)
                + ((buf[offset + 1] & 0xff) << 8L)
                + ((buf[offset + 2] & 0xff) << 16L)
                + ((long)(buf[offset + 3] & 0xff) << 24L)
                + ((long)(buf[offset + 4] & 0xff) << 32L)
                + ((long)(buf[offset + 5] & 0xff) << 40L)
                + ((long)(buf[offset + 6] & 0xff) << 48L)
                + ((long)buf[offset + 7] << 56L);
    }

    /**
     * Reads 32-bit unsigned integer in little-endian format from a byte array.
     * @param buf Input buffer.
     * @param offset Position.
     * @return Result.
     */
    public static final long readUInt32LE(final byte[] buf, final int offset) {    
        return 0xffffffffL & ((buf[offset] & 0xff)
                                  + ((buf[offset + 1] & 0xff) << 8L)
                                  + ((buf[offset + 2] & 0xff) << 16L)
                                  + ((long)(buf[offset + 3] & 0xff) << 24L));
    }
    
    /**
     * Reads unsigned 32-bit integer as long from a byte array in big-endian format.
     * @param buf Input buffer.
     * @param offset Position.
     * @return Result.
     */
    public static final long readU32(byte[] buf, int offset) {
        long l1 = (long)(buf[offset] & 0xFF) << 24;
        long l2 = (buf[offset + 1] & 0xFF) << 16;
        long l3 = (buf[offset + 2] & 0xFF) << 8;
        long l4 = (buf[offset + 3] & 0xFF);
        
        return l1 + l2 + l3 + l4;
    }    
    

    /**
     * Reads unsigned 32-bit integer as long from a byte array in big-endian format.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final long readU32(byte[] buf, int[] pos) {
        int offset = pos[0];
        long l1 = (long)(buf[offset] & 0xFF) << 24;
        long l2 = (buf[offset + 1] & 0xFF) << 16;
        long l3 = (buf[offset + 2] & 0xFF) << 8;
        long l4 = (buf[offset + 3] & 0xFF);
        
        pos[0] += 4;
        
        return l1 + l2 + l3 + l4;
    }    
    
    /**
     * Reads 32-bit integer in big-endian format from a byte array with no position change.
     * @param buf Input buffer.
     * @param offset Position.
     * @return Result.
     */
    public static final int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) + ((buf[offset + 2] & 0xFF) << 8)
            + (buf[offset + 3] & 0xFF);
    }
    
    /**
     * Reads unsigned 40-bit or long from a byte array in big-endian format.
     * @param buf Input buffer.
     * @param off Position.
     * @return Result.
     */
    public static final long readU40(byte[] buf, int off) {
        long val = ((long)(buf[off] & 0xFF) << 32) + ((long)(buf[off + 1] & 0xFF) << 24) + ((buf[off + 2] & 0xFF) << 16) +
            ((buf[off + 3] & 0xFF) << 8) + (buf[off + 4] & 0xFF);
        
        return val;
    }
    
    /**
     * Reads 24-bit integer from a byte array in big-endian format.
     * @param buf Input buffer.
     * @param pos Start position (updated).     
     * @return Result.
     */
    public static final int readInt24(byte[] buf, int[] pos) {
        int offset = pos[0];
        int val = ((buf[offset] & 0xFF) << 16) + ((buf[offset + 1] & 0xFF) << 8) + (buf[offset + 2] & 0xFF);
        pos[0] += 3;
        
        return val;
    }
    
    /**
     * Reads 24-bit integer from a byte array in big-endian format without position change.
     * @param buf Input buffer.
     * @param offset Start position.     
     * @return Result.
     */
    public static final int readInt24(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 16) + ((buf[offset + 1] & 0xFF) << 8) + (buf[offset + 2] & 0xFF);
    }    
    
    /**
     * Reads 16-bit signed integer from a byte array.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final short readShort(byte[] buf, int[] pos) {
        int offset = pos[0];
        int val = ((buf[offset] & 0xFF) << 8) + (buf[offset + 1] & 0xFF);
        pos[0] += 2;
        
        return (short)val;
    }    

    /**
     * Reads 16-bit signed integer from a byte array.
     * @param buf Input buffer.
     * @param off Position.
     * @return Result.
     */
    public static final short readShort(byte[] buf, int off) {
        return (short) (((buf[off] & 0xFF) << 8) + (buf[off + 1] & 0xFF));
    }
    
    /**
     * Reads unsigned 16-bit value from a byte array.
     * @param buf Input buffer.
     * @param off Position.
     * @return Result.
     */
    public static final int readU16(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 8) + (buf[off + 1] & 0xFF);
    }    

    /**
     * Reads unsigned 16-bit value from a byte array.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final int readU16(byte[] buf, int[] pos) {
        int offset = pos[0];
        int val = ((buf[offset] & 0xFF) << 8) + (buf[offset + 1] & 0xFF);
        pos[0] += 2;
        
        return val;
    }
    
    /**
     * Writes unsigned 16-bit integer to byte array in big-endian format.
     * @param val Value.
     * @param buf Output buffer.
     * @param pos Start position in byte array.
     * @return Number of bytes written.
     */
    public static final int writeU16(int val, byte buf[], int pos) {
        if ((val & 0xFFFF0000)!= 0) {
            throw new IllegalArgumentException(Integer.toString(val));
        }
        
        buf[pos] = (byte) (val >>> 8);
        buf[pos + 1] = (byte) val;
        return 2;
    }
    
    /**
     * Reads 64-bit long value from a byte array in big-endian order.
     * @param buf Input buffer.
     * @param off Position.
     * @return Result.
     */
    public static final long readLong(byte[] buf, int off) {
        long val = (((long)buf[off]) << 56) + 
            (((long)(buf[off + 1] & 0xFF)) << 48) + 
            (((long)(buf[off + 2] & 0xFF)) << 40) + 
            (((long)(buf[off + 3] & 0xFF)) << 32) + 
            (((long)(buf[off + 4] & 0xFF)) << 24) + 
            ((buf[off + 5] & 0xFF) << 16) + 
            ((buf[off + 6] & 0xFF) << 8) + 
            (buf[off + 7] & 0xFF);
        
        return val;
    }    
    
    /**
     * Reads 64-bit double value from a byte array in big-endian order. The position integer array is updated with new offset.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final double readDouble(byte[] buf, int[] pos) {
        double val = Double.longBitsToDouble(readLong(buf, pos[0]));
        pos[0] += 8;
        
        return val;
    }

    /**
     * Reads 64-bit double value from a byte array in big-endian order.
     * @param buf Input buffer.
     * @param off Position.
     * @return Result.
     */
    public static final double readDouble(byte[] buf, int off) {
        return Double.longBitsToDouble(readLong(buf, off));
    }

    /**
     * Reads 64-bit long value from a byte array in big-endian order.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final long readLong(byte[] buf, int[] pos) {      
        int off = pos[0];
          
        long val = (((long)buf[off]) << 56) + 
            (((long)(buf[off + 1] & 0xFF)) << 48) + 
            (((long)(buf[off + 2] & 0xFF)) << 40) + 
            (((long)(buf[off + 3] & 0xFF)) << 32) + 
            (((long)(buf[off + 4] & 0xFF)) << 24) + 
            ((buf[off + 5] & 0xFF) << 16) + 
            ((buf[off + 6] & 0xFF) << 8) + 
            (buf[off + 7] & 0xFF);
        
        pos[0] += 8;
        
        return val;
    }

    public static long[] readLongArray(byte[] buf, int[] pos) {
        int length = readInt(buf, pos);
        
        if (length == -1)
            return null;

        long[] res = new long[length];
        
        for (int i = 0; i < length; i++)
            res[i] = readLong(buf, pos);
        
        return res;
    }    

    /**
     * Writes a length-prefixed long array; a null array is written as length -1.
     * @param array Array to write.
     * @param buf Output buffer.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static int writeLongArray(long[] array, byte[] buf, final int pos) {
        if (array == null)
            return writeInt(-1, buf, pos);
        
        int x = pos;
        
        x += writeInt(array.length, buf, x);
        
        for (long val : array)
            x += writeLong(val, buf, x);
        
        return x - pos;
    }
    
    /**
     * Reads a float value.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static float readFloat(byte[] buf, int[] pos) {
        return Float.intBitsToFloat(readInt(buf, pos));
    }
 
    /**
     * Writes a float value.
     * @param val Value.
     * @param buf Output to write.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static int writeFloat(float val, byte[] buf, int pos) {
        return writeInt(Float.floatToRawIntBits(val), buf, pos);
    }

    /**
     * Reads a string prefixed by a length byte.
     * @param buf Input buffer.
     * @param pos Position (updated).
     * @return Result.
     */
    public static final String readWord(byte[] buf, int[] pos) {
        int len = buf[pos[0]++] & 0xFF;
        
        if (len == 0xFF)
            return null;
        
        if (len == 0)
            return "";
        
        String res = new String(buf, pos[0], len);
        pos[0] += len;

        return res;
    }

    /**
     * Writes a string prefixed by a length byte.
     * @param s String to write.
     * @param buf Output to write.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeWord(String s, byte[] buf, int pos) {
        if (s == null) {
            buf[pos] = B255;
            return 1;
        }
        else {
            int len = s.length();
            
            buf[pos++] = (byte)len;
            
            if (len == 0)
                return 1;
            
            if (len > IO.MAX_WORD_LENGTH)
                throw new IllegalArgumentException("String too long");
            
            char[] chars = CBUF.get();
            
            s.getChars(0, len, chars, 0);
            
            for (int i = len - 1; i >= 0; i--)
                buf[pos + i] = (byte)chars[i];
            
            return len + 1;
        }
    }

    /**
     * Writes a string prefixed by a length byte, truncated to 254 characters.
     * @param s String to write.
     * @param buf Output to write.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeWordTrunc(String s, byte[] buf, int pos) {
        if (s != null && s.length() > IO.MAX_WORD_LENGTH)
            return writeWord(s.substring(0, IO.MAX_WORD_LENGTH), buf, pos);
        else
            return writeWord(s, buf, pos);
    }    
    
    /**
     * Reads a string prefixed by a length integer.
     * @param buf Input buffer.
     * @param pos Position (updated).
     * @return Result.
     */
    public static final String readString(byte[] buf, int[] pos) {
        int l = readInt(buf, pos);

        if (l == -1)
            return null;
        if (l == 0)
            return "";

        String val = new String(buf, pos[0], l);
        pos[0] += l;

        return val;
    }

    /**
     * Reads a string prefixed by a length integer.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final String readString(byte[] buf, int pos) {
        int l = readInt(buf, pos);

        if (l == -1)
            return null;
        if (l == 0)
            return "";

        return new String(buf, pos + 4, l);
    }
        
    /**
     * Shared UTF-8 coding used to decode strings.
     */
    private static final StringCoding CODING = new StringCoding(Charset.forName("UTF-8"));
    
    /**
     * Reads a UTF-8 encoded string from a byte array.
     * @param buf Input buffer.
     * @param pos Position (updated).
     * @return Result.
     */
    public static final String readUTF8(byte[] buf, int[] pos) {
        int len = BAIO.readInt(buf, pos);
        
        if (len == -1)
            return null;
        
        if (len == 0)
            return "";
        
        String val = CODING.decode(buf, pos[0], len);
        
        pos[0] += len;
        
        return val;
    }

    /**
     * Reads a UTF-8 encoded string from a byte array.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static final String readUTF8(byte[] buf, int pos) {
        int len = BAIO.readInt(buf, pos);
        
        if (len == -1)
            return null;
        
        if (len == 0)
            return "";
        
        return CODING.decode(buf, pos + 4, len);
    }    
    
    /**
     * Writes a string prefixed by its encoded length.
     * @param s String to write.
     * @param buf Output to write.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeString(String s, byte[] buf, int pos) {
        if (s == null) 
            return writeInt(-1, buf, pos);
        else {
            int len = UnsafeTool.encodeString(s, buf, pos + 4);
            writeInt(len, buf, pos);
            
            return len + 4;
        }
    }

    /**
     * Writes a string prefixed by its encoded length.
     * @param s String to write (character array).
     * @param buf Output to write.
     * @param pos Start position.
     * 
     * @return Number of bytes written.
     */
    public static final int writeString(char[] s, byte[] buf, int pos) {
        int len = UTF8Encoder.encodeFromChars(s, 0, s.length, buf, pos + 4, s.length);
        writeInt(len, buf, pos);
        
        return len + 4;
    }
    
    /**
     * Reads a boolean value.
     * @param buf Buffer.
     * @param pos Buffer position.
     * @return Result.
     */
    public static final boolean readBoolean(byte[] buf, int[] pos) {
        int i = read8(buf, pos);
        
        if (i == 0)
            return false;
        else if (i == 1)
            return true;
        else
            throw new IllegalStateException(Integer.toString(i));
    }

    /**
     * Writes a Boolean value.
     * @param val Value.
     * @param buf Output to write.
     * @param pos Start position.
     * @return Number of bytes written.
     */
    public static final int writeBoolean(boolean val, byte[] buf, int pos) {
        buf[pos] = (byte)(val ? 1 : 0);            
        return 1;
    }    

    /**
     * Extend a byte buffer.
     * @param buf Input buffer.
     * @param pos Position.
     * @param size Size.
     * @return Result.
     */
    public static byte[] extendBuffer(byte[] buf, int pos, int size) {
        if (size <= buf.length)
            throw new IllegalArgumentException("New size must be bigger.");
        
        byte[] res = new byte[size];
        
        System.arraycopy(buf, 0, res, 0, pos);
        
        return res;
    }   
    
    /**
     * Read string array.
     * @param buf Input buffer.
     * @param pos Position.
     * @return Result.
     */
    public static String[] readStringArray(byte[] buf, int[] pos) {
        int len = readInt(buf, pos);
        
        if (len < 0)
            return null;

        if (len == 0)
            return Empty.STRING_ARRAY;
        
        String[] res = new String[len];
        
        for (int i = 0; i < res.length; i++)
            res[i] = readString(buf, pos);
        
        return res;
    }

    
    public static int writeStringArray(String[] arr, byte[] buf, int pos) {
        if (arr == null)
            return writeInt(-1, buf, pos);

        int old = pos;

        int len = arr.length;

        pos += writeInt(len, buf, pos);

        for (int i = 0; i < len; i++)
            pos += writeString(arr[i], buf, pos);

        return pos - old;
    }
    
    /**
     * Writes a signed int in zigzag VAR-int format.
     */
    public static int writeVarInt(final int value, byte[] buf, int pos) {
        return Zig.writeSInt32(value, buf, pos);
    }

    /**
     * Read a VAR-int previously written with {@link #writeVarInt(int, byte[], int)}
     * or {@link Zig#writeSInt32(int, byte[], int)}.
     */
    public static int readSInt32(byte[] buf, int[] pos) {
        return Zig.readSInt32(buf, pos);
    }

    /**
     * Writes a signed long in zigzag VAR-int format.
     */
    public static int writeVarLong(final long value, byte[] buf, int pos) {
        return Zig.writeSInt64(value, buf, pos);
    }

    /**
     * Read a VAR-int previously written with {@link #writeVarLong(long, byte[], int)}
     * or {@link Zig#writeSInt64(long, byte[], int)}.
     */
    public static long readSInt64(byte[] buf, int[] pos) {
        return Zig.readSInt64(buf, pos);
    }

    /**
     * Skip a word.
     */
    public static void skipWord(byte[] buf, int[] pos) {
        int len = buf[pos[0]++] & 0xFF;
        
        if (len > 0 && len < 255)
            pos[0] += len;
    }
}
