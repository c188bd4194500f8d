/*
 * Reads and writes primitive values, strings, short words and Java-serialized objects on byte
 * streams in a big-endian layout, with little-endian variants for shorts. Strings carry a
 * four-byte length prefix in which -1 marks null and 0 marks the empty string. Words carry a
 * one-byte length in which 255 marks null. Most methods share the per-thread scratch array BBUF,
 * so a caller must finish with one call's bytes before the next such call on the same thread.
 * readFully and skipFully are the loops that the other readers build on.
 */
package com.dorsavia.io;

import com.dorsavia.Debug;
import com.dorsavia.util.unsafe.UnsafeTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public class IO {

	/**
	 * Charset that readString decodes with; the bytes writeString sends come from
	 * UnsafeTool.encodeString instead.
	 */
	public static final String STRING_ENCODING = "UTF-8";

	/**
	 * Per-thread encoder holder for writeString; its getBuffer and getSmallBuffer supply the
	 * arrays that writeString writes from.
	 */
	private static final ThreadLocal<UTF8Tool> ENC = ThreadLocal.withInitial(()->new UTF8Tool(1024));

    /**
     * Only the first four bytes are ever written: four 0xFF bytes, which readInt reads back as -1,
     * the null marker for strings.
     */
    private static final byte[] FFFF = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    /**
     * Four zero bytes read back as 0, which is the empty-string marker for writeString and the
     * null marker for writeJavaObject.
     */
    private static final byte[] OOOO = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Per-thread 256-byte scratch for the int, long, short-string and word methods; the next such
     * call on the same thread overwrites it.
     */
    private static final ThreadLocal<byte[]> BBUF = new ThreadLocal<byte[]>() {
        @Override
        protected synchronized byte[] initialValue() {
            return new byte[256];
        }
    };

    /**
     * Per-thread char scratch for writeWord; 256 chars holds any word up to MAX_WORD_LENGTH.
     */
    private static final ThreadLocal<char[]> CBUF = new ThreadLocal<char[]>() {
        @Override
        protected synchronized char[] initialValue() {
            return new char[256];
        }
    };

    /**
	 * Maximum byte length of word.
	 */
	public static final int MAX_WORD_LENGTH = 254;
	
	/**
	 * Decodes a writeString record: a negative length gives null, zero gives the empty string,
	 * lengths under 256 reuse BBUF, and longer ones get a fresh array. readInt also fills BBUF,
	 * but the length is taken out before the buffer is refilled.
	 */
	public static String readString(final InputStream in) throws IOException {
		final int l = readInt(in);
		if (l<0) {
			return null;
		}
		if (l==0) {
			return "";
		}
		if (l<256) {
			final byte[] b = BBUF.get();
			readFully(in, b, 0, l);
			return new String(b, 0, l, STRING_ENCODING);
		}
		final byte[] b = new byte[l];
		readFully(in, b, 0, l);
		return new String(b, 0, l, STRING_ENCODING);
	}

    /**
     * Consumes one writeString record without decoding it; null and empty records have no bytes
     * after the length.
     */
    public static void skipString(InputStream in) throws IOException {
        final int l = readInt(in);
        if (l<=0) {
            return;
        }
        skipFully(in, l);
    }

    /** Skips exactly l bytes: a skip that makes no progress reads a byte instead, and the end of the stream throws EOFException. */
    private static void skipFully(InputStream in, long l) throws IOException {
        for (long n = l; n > 0; ) {
            final long count = in.skip(n);
            if (count <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                n--;
                continue;
            }
            n-=count;
        }
    }

	/**
	 * Writes the byte count that UnsafeTool.encodeString reports as an int, then that many bytes;
	 * null and the empty string are written as length markers only.
	 */
	public static void writeString(OutputStream out, String s) throws IOException {
		if (s==null) {
            out.write(FFFF,0,4);
            return;
        }
		if (s.isEmpty()) {
            out.write(OOOO,0,4);
            return;
        }

        UTF8Tool enc = ENC.get();
        final byte[] buf = enc.getBuffer(s.length()*2);
        int len = UnsafeTool.encodeString(s, buf,0 );
        final byte[] tmp = enc.getSmallBuffer();
        // The length goes through the encoder's small buffer, so BBUF is not touched here.
        writeInt(out, len, tmp);

        out.write(buf, 0, len);
	}

	/**
	 * Reads a one-byte length (255 for null, 0 for empty) followed by one byte per char, as
	 * writeWord emits. Each arriving chunk is cast straight to chars, and the loop handles short
	 * reads and throws EOFException if the stream ends early.
	 */
	public static String readWord(final InputStream in) throws IOException {
		final int len = in.read() & 0xFF;
		if (len == 255) {
			return null;
		}
		if (len == 0) {
			return "";
		}
        final char[] chars = new char[len];
        final byte[] bytes = BBUF.get();
		for (int n = 0, count; n < len; n += count) {
			count = in.read(bytes, n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			for (int i=n+count-1;i>=n;i--) {
			    chars[i]=(char)bytes[i];
            }
		}
		return UnsafeTool.newString(chars);
    }

    /**
     * Length bytes 0 and 255 have no payload; any other value is skipped as that many bytes.
     */
    public static void skipWord(final InputStream in) throws IOException {
        final int l = in.read() & 0xFF;
        if (l == 0 || l == 255) {
            return;
        }
        skipFully(in, l);
    }

	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public static int readInt(InputStream in) throws IOException {
        final byte[] buf = BBUF.get();
		readFully(in, buf,0,4);
		return (((buf[0] & 0xFF) << 24) + ((buf[1] & 0xFF) << 16) + ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF));
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        writeInt(out, v, BBUF.get());
    }

	/**
	 * Puts the high byte first in the caller's four-byte scratch, which readInt reverses; for
	 * example, 258 becomes 00 00 01 02.
	 */
	public static void writeInt(OutputStream out, int v, final byte[] tmp) throws IOException {
	    tmp[0] = (byte) (v >>> 24);
        tmp[1] = (byte) (v >>> 16);
        tmp[2] = (byte) (v >>> 8);
        tmp[3] = (byte) v;
		out.write(tmp, 0, 4);
	}
    
    /**
     * A double travels as the eight-byte big-endian raw bit pattern written by writeDouble through
     * writeLong.
     */
    public static double readDouble(InputStream in) throws IOException {
    	return Double.longBitsToDouble(readLong(in));
    }
    
    public static void writeDouble(OutputStream out, double v) throws IOException {
    	writeLong(out, Double.doubleToLongBits(v));
    }

    /**
     * Big-endian. The OR of both reads is negative if either returned -1, so one check catches the
     * end of the stream. Bytes 01 02 give 258.
     */
    public static short readShort(InputStream in) throws IOException {
        final int ch1 = in.read();
        final int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) ((ch1 << 8) + ch2);
    }

    /**
     * Little-endian counterpart: bytes 01 02 give 513.
     */
    public static short readShortLE(InputStream in) throws IOException {
        final int ch1 = in.read();
        final int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short)(ch1 + (ch2 << 8));
    }

    public static void writeShort(OutputStream out, short v) throws IOException {
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Only the low 16 bits of v are written, high byte first.
     */
    public static void writeShort(OutputStream out, int v) throws IOException {
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Low byte first, matching readShortLE.
     */
    public static void writeShortLE(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    public static void skipLong(InputStream in) throws IOException {
        readFully(in, BBUF.get(), 0,8);
    }

    /**
     * Big-endian. The first byte keeps its sign as the top byte, while the other bytes are masked
     * to 0..255 before shifting.
     */
    public static long readLong(InputStream in) throws IOException {
	  byte[] readBuffer = BBUF.get();
		readFully(in, readBuffer, 0,8);
		return (((long) readBuffer[0] << 56) + ((long) (readBuffer[1] & 0xFF) << 48) + ((long) (readBuffer[2] & 0xFF) << 40) + ((long) (readBuffer[3] & 0xFF) << 32)
                + ((long) (readBuffer[4] & 0xFF) << 24) + ((readBuffer[5] & 0xFF) << 16) + ((readBuffer[6] & 0xFF) << 8) + ((readBuffer[7] & 0xFF)));
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		final byte[] buf = BBUF.get();
        buf[0] = (byte) (v >>> 56);
        buf[1] = (byte) (v >>> 48);
        buf[2] = (byte) (v >>> 40);
        buf[3] = (byte) (v >>> 32);
        buf[4] = (byte) (v >>> 24);
        buf[5] = (byte) (v >>> 16);
        buf[6] = (byte) (v >>> 8);
        buf[7] = (byte) (v);
        out.write(buf, 0, 8);
	}
	

    /**
     * Writes a one-byte char count and then the low byte of each char, the layout readWord
     * expects. Null is the single byte 255. Strings over MAX_WORD_LENGTH chars are rejected, so
     * the count never reaches 255 and the chars fit in CBUF and BBUF.
     */
    public static void writeWord(final OutputStream out, String s) throws IOException {
        if (s == null) {
            out.write(255);
            return;
        }
        final int l = s.length();
        if (l > MAX_WORD_LENGTH) {
            throw new IOException("String too long: " + l + " > " + MAX_WORD_LENGTH + " for " + s);
        }
        out.write(l);
        if (l > 0) {
            final char[] chars = CBUF.get();
            s.getChars(0, l, chars, 0);
            final byte[] buf = BBUF.get();
            for (int i=l-1;i>=0;i--) {
                buf[i] = (byte) chars[i];
            }
            out.write(buf,0,l);
        }
    }


    /**
     * Same layout as the OutputStream overload, for DataOutput targets.
     */
    public static void writeWord(final DataOutput out, String s) throws IOException {
        if (s == null) {
            out.write(255);
            return;
        }
        final int l = s.length();
        if (l > MAX_WORD_LENGTH) {
            throw new IOException("String too long: " + l + " > " + MAX_WORD_LENGTH + " for " + s);
        }
        out.write(l);
        if (l > 0) {
            final byte[] buf = BBUF.get();
            final char[] chars = CBUF.get();
            s.getChars(0, l, chars, 0);
            for (int i=l-1;i>=0;i--) {
                buf[i] = (byte) chars[i];
            }
            out.write(buf,0,l);
        }
    }


    /**
     * Reads the size prefix written by writeJavaObject. A positive size means an object follows
     * and is read straight from the stream, zero means null, and a negative size throws.
     */
    public static Object readJavaObject(InputStream in) throws IOException, ClassNotFoundException {
		final int size = IO.readInt(in);
		if (size>0) {
		    ObjectInputStream oin = new ObjectInputStream(in);
            return oin.readObject();
		}
		if (size == 0) {
			return null;
		}
        throw new IOException("Stream corrupted: size < 0");
	}

    /**
     * Null is written as size 0. Otherwise the object is serialized into memory first so its byte
     * length can go ahead of it; the flush moves buffered data into barr before toByteArray.
     */
    public static void writeJavaObject(OutputStream out, Object obj) throws IOException {
	    if (obj == null) {
	        out.write(OOOO,0,4);
        } else {
            ByteArrayOutputStream barr = new ByteArrayOutputStream();
            ObjectOutputStream oout =  new ObjectOutputStream(barr);
            oout.writeObject(obj);
            oout.flush();
            byte[] buff = barr.toByteArray();
            IO.writeInt(out, buff.length);
            out.write(buff, 0, buff.length);
        }
    }

    public static void readFully(InputStream in, byte[] b) throws IOException {
		readFully(in, b, 0, b.length);
	}

	/**
	 * Loops because read may return fewer bytes than asked; at the end of the stream the
	 * EOFException reports how many bytes were still missing.
	 */
	public static void readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
		while (len>0) {
			int count = in.read(buf, offset, len);
			if (count<0) {
				throw new EOFException("EOF (while trying to read " + len + " bytes)");
			}
			offset += count;
			len -= count;
		}
	}

	/**
	 * Fills b completely like readFully, but treats the end of the stream as a pause: it sleeps
	 * 250 ms and reads again, so it can wait on a stream that grows later. Interruption restores
	 * the thread's flag and throws InterruptedIOException with the byte count already read.
	 */
	public static void readFollow(InputStream in, byte[] b) throws IOException {
		int len = b.length;
		int offset = 0;
		while (len>0) {
			int count = in.read(b, offset, len);
			if (count<0) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Debug.error("Interrupted while following the stream.", e);
					Thread.currentThread().interrupt();
					final InterruptedIOException ie = new InterruptedIOException("Interrupted while following the stream.");
					ie.bytesTransferred = offset;
					ie.initCause(e);
					throw ie;
				}
				// nothing was read yet, wait for more data and retry
				continue;
			}
			offset += count;
			len -= count;
		}
	}

    /**
     * Copies through an 8 KB buffer and returns the number of bytes copied. It stops at the first
     * read that returns no bytes and does not flush or close out.
     */
    public static int readUntilEOF(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int bytes = 0;
        do {
            final int len = in.read(buf);
            if (len > 0) {
                bytes+=len;
                out.write(buf, 0, len);
            } else {
                return bytes;
            }
        } while (true);
    }

    /**
     * Writes one byte, 1 or 0; readBoolean rejects any other value.
     */
    public static void writeBoolean(OutputStream out, boolean b) throws IOException {
        out.write(b ? 1 : 0);
    }

    /**
     * The end of the stream throws EOFException, and any byte other than 0 or 1 throws
     * StreamCorruptedException.
     */
    public static boolean readBoolean(InputStream in) throws IOException {
        int read;
        if ((read = in.read()) == -1) {
            throw new EOFException();
        }

        switch (read) {
            case 0:
                return false;

            case 1:
                return true;

            default:
                throw new StreamCorruptedException("Not a Boolean: " + read);
        }
    }

    /**
     * Throws EOFException at the end of the stream instead of returning -1.
     */
    public static int readUInt8(InputStream in) throws IOException {
        int v = in.read();
        if (v == -1) {
            throw new EOFException();
        }
        return v & 0xFF;
    }
}
