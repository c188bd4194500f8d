/*
 * Encodes signed 32- and 64-bit integers and strings into byte arrays or streams, and decodes them
 * back. A signed value is first ZigZag-mapped so that small magnitudes of either sign become small
 * unsigned numbers. It is then written 7 bits per byte, lowest group first, with the high bit set
 * on every byte except the last. Array writers take a start offset and return the number of bytes
 * written. Array readers take a one-element int array as a cursor and advance it past what they
 * consume. Strings are stored as a 32-bit length prefix, with -1 meaning null, followed by the raw
 * bytes.
 */
package com.dorsavia.io;

import com.dorsavia.util.unsafe.UnsafeTool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class implementing ZigZag variable-length encoding.
 */
public final class Zig
{
	/**
	 * Holds only static helpers; the private constructor prevents instances.
	 */
	private Zig()
	{
	}

	// ----------------------------------------------------------------------------
	// SIGNED INTEGERS
	// ----------------------------------------------------------------------------

	public static int writeSInt32(final int value, byte[] buf, int pos)
	{
		// Returns the bytes written at pos: -1 ZigZags to 1 and takes one byte, while 300 ZigZags
		// to 600 and takes two (0xD8 then 0x04).
		return _writeVarInt(encodeZigZag32(value), buf, pos);
	}

	public static void writeSInt32(OutputStream out, int value) throws IOException
	{
		_writeVarInt(encodeZigZag32(value), out);
	}

	/**
	 * pos[0] is the read cursor; it is advanced past the consumed bytes so successive reads
	 * continue where the last one stopped.
	 */
	public static int readSInt32(byte[] buf, int[] pos)
	{
		return decodeZigZag32(readRawVarInt32(buf, pos));
	}

	public static int readSInt32(InputStream in) throws IOException
	{
		return decodeZigZag32(readRawVarInt32(in));
	}

	public static int writeSInt64(final long value, byte[] buf, int pos)
	{
		return _writeVarLong(encodeZigZag64(value), buf, pos);
	}

	public static void writeSInt64(OutputStream out, long value) throws IOException
	{
		_writeVarLong(encodeZigZag64(value), out);
	}

	public static long readSInt64(byte[] buf, int[] pos)
	{
		return decodeZigZag64(readRawVarint64(buf, pos));
	}

	public static long readSInt64(InputStream in) throws IOException
	{
		return decodeZigZag64(readRawVarint64(in));
	}

	// ----------------------------------------------------------------------------
	// IMPLEMENTATION
	// ----------------------------------------------------------------------------

	private static int _writeVarInt(int value, byte[] buf, int pos)
	{
		// Each pass emits the low 7 bits with 0x80 set while higher bits remain; the unsigned
		// shift lets the loop end for negative inputs too, which take five bytes.
		int old = pos;
		while (true)
		{
			if ((value & ~0x7F) == 0)
			{
				buf[pos++] = (byte) value;
				return pos - old;
			}
			else
			{
				buf[pos++] = (byte) ((value & 0x7F) | 0x80);
				value >>>= 7;
			}
		}
	}

	private static void _writeVarInt(int value, OutputStream out) throws IOException
	{
		while (true)
		{
			if ((value & ~0x7F) == 0)
			{
				out.write((byte) value);
				return;
			}
			else
			{
				out.write((byte) ((value & 0x7F) | 0x80));
				value >>>= 7;
			}
		}
	}

	/**
	 * Same scheme for 64 bits; a value with its top bit set needs ten bytes.
	 */
	private static int _writeVarLong(long value, byte[] buf, int pos)
	{
		int old = pos;
		while (true)
		{
			if ((value & ~0x7FL) == 0)
			{
				buf[pos++] = (byte) value;
				return pos - old;
			}
			else
			{
				buf[pos++] = (byte) ((value & 0x7F) | 0x80);
				value >>>= 7;
			}
		}
	}

	private static void _writeVarLong(long value, OutputStream out) throws IOException
	{
		while (true)
		{
			if ((value & ~0x7FL) == 0)
			{
				out.write((byte) value);
				return;
			}
			else
			{
				out.write((byte) ((value & 0x7F) | 0x80));
				value >>>= 7;
			}
		}
	}

	/**
	 * Maps 0, -1, 1, -2 to 0, 1, 2, 3; n >> 31 is all ones for negatives and zero otherwise, so
	 * the XOR flips the doubled bits only for negatives.
	 */
	private static int encodeZigZag32(final int n)
	{
		// Note: the right-shift must be arithmetic
		return (n << 1) ^ (n >> 31);
	}

	/**
	 * The low bit carries the sign: 3 gives 1 ^ -1 = -2, while 2 gives 1 ^ 0 = 1.
	 */
	private static int decodeZigZag32(final int n)
	{
		return (n >>> 1) ^ -(n & 1);
	}

	private static long encodeZigZag64(final long n)
	{
		// Note: the right-shift must be arithmetic
		return (n << 1) ^ (n >> 63);
	}

	private static long decodeZigZag64(final long n)
	{
		return (n >>> 1) ^ -(n & 1);
	}

	private static int readRawVarInt32(byte[] buf, int[] pos)
	{
		// A non-negative byte has its continuation bit clear and ends the value, so each nested
		// branch adds the next 7-bit group at shift 7, 14, 21 and finally 28.
		byte tmp = buf[pos[0]++];
		if (tmp >= 0)
			return tmp;

		int result = tmp & 0x7f;
		if ((tmp = buf[pos[0]++]) >= 0)
			result |= tmp << 7;
		else
		{
			result |= (tmp & 0x7f) << 7;
			if ((tmp = buf[pos[0]++]) >= 0)
				result |= tmp << 14;
			else
			{
				result |= (tmp & 0x7f) << 14;
				if ((tmp = buf[pos[0]++]) >= 0)
					result |= tmp << 21;
				else
				{
					result |= (tmp & 0x7f) << 21;
					// Only the low 4 bits of the fifth byte fit in an int; if its continuation bit
					// is set, the value was written as 64 bits and up to five more bytes are
					// skipped, ten in all, before the input is declared corrupt.
					result |= (tmp = buf[pos[0]++]) << 28;
					if (tmp < 0)
					{
						// Discard upper 32 bits.
						for (int i = 0; i < 5; i++)
						{
							if (buf[pos[0]++] >= 0)
							{
								return result;
							}
						}
						throw new IllegalStateException("Corrupted stream");
					}
				}
			}
		}
		return result;
	}

	private static int readRawVarInt32(InputStream in) throws IOException
	{
		// Same decoding as the array form, one byte at a time, failing with EOFException if the
		// stream ends mid-value.
		byte tmp = read(in);
		if (tmp >= 0)
			return tmp;

		int result = tmp & 0x7f;
		if ((tmp = read(in)) >= 0)
			result |= tmp << 7;
		else
		{
			result |= (tmp & 0x7f) << 7;
			if ((tmp = read(in)) >= 0)
				result |= tmp << 14;
			else
			{
				result |= (tmp & 0x7f) << 14;
				if ((tmp = read(in)) >= 0)
					result |= tmp << 21;
				else
				{
					result |= (tmp & 0x7f) << 21;
					result |= (tmp = read(in)) << 28;
					if (tmp < 0)
					{
						// Discard upper 32 bits.
						for (int i = 0; i < 5; i++)
						{
							if (read(in) >= 0)
							{
								return result;
							}
						}
						throw new IllegalStateException("Corrupted stream");
					}
				}
			}
		}
		return result;
	}

	private static byte read(InputStream in) throws IOException
	{
		// Turns the -1 end-of-stream result into EOFException and returns the byte signed, so
		// callers can test its sign for the continuation bit.
		int val = in.read();
		if (val == -1)
			throw new EOFException();
		return (byte) (val);
	}

	private static long readRawVarint64(byte[] buf, int[] pos)
	{
		long res = 0;
		byte b;
		// Accepts at most ten bytes (shifts 0 to 63); a continuation bit on the tenth byte makes
		// the input corrupt.
		for (int shift = 0; shift < 64; shift += 7)
		{
			b = buf[pos[0]++];
			res |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return res;
		}
		throw new IllegalStateException("Corrupted stream");
	}

	private static long readRawVarint64(InputStream in) throws IOException
	{
		long res = 0;
		byte b;
		for (int shift = 0; shift < 64; shift += 7)
		{
			b = read(in);
			res |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return res;
		}
		throw new IllegalStateException("Corrupted stream");
	}

	// ----------------------------------------------------------------------------
	// STRING
	// ----------------------------------------------------------------------------
	public static int writeString(String s, byte[] buf, int pos) throws UnsupportedEncodingException
	{
		// Null is written as length -1, which ZigZag-encodes to the single byte 1; readString maps
		// it back to null.
		if (s == null)
			return Zig.writeSInt32(-1, buf, pos);

		// The bytes are first placed after a one-byte length slot; from 64 bytes up, 64 ZigZags to
		// 128, the prefix needs two bytes and overwrites the start, so the string is encoded again
		// right after the real prefix.
		int len = UnsafeTool.encodeString(s, buf, pos + 1);
		int sizeLen = Zig.writeSInt32(len, buf, pos);
		if (sizeLen != 1)
			UnsafeTool.encodeString(s, buf, pos + sizeLen);
		return sizeLen + len;
	}

	public static final String readString(byte[] buf, int[] pos) throws UnsupportedEncodingException
	{
		// The length counts encoded bytes, not characters; they are decoded as UTF-8 and the
		// cursor is moved past them.
		int len = Zig.readSInt32(buf, pos);
		if (len == -1)
			return null;
		if (len == 0)
			return "";

		String val = new String(buf, pos[0], len, "UTF-8");
		pos[0] += len;
		return val;
	}
}
