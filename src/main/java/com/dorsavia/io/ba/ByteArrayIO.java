/*
 * Stores a byte array as an int length prefix followed by the raw bytes, with -1 as the length for
 * null.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class ByteArrayIO implements BASerializer<byte[]>
{
	public static final ByteArrayIO INSTANCE = new ByteArrayIO();

	@Override
	public byte[] read(byte[] buf, int[] pos)
	{
		int len = BAIO.readInt(buf, pos);
		if (len == -1)
			return null;
		// The length is checked against the bytes left before allocating, so a corrupt prefix
		// fails here instead of copying past the end.
		if (len < 0 || len > buf.length - pos[0])
			throw new IllegalStateException("Invalid byte array length: " + len);
		byte[] res = new byte[len];
		if (len > 0)
			System.arraycopy(buf, pos[0], res, 0, len);
		pos[0] += len;
		return res;
	}

	@Override
	public int write(byte[] buf, int pos, byte[] obj)
	{
		if (obj == null)
			return BAIO.writeInt(-1, buf, pos);
		BAIO.writeInt(obj.length, buf, pos);
		System.arraycopy(obj, 0, buf, pos + 4, obj.length);
		// The fixed 4 is the size of the length prefix, matching the copy offset pos + 4.
		return obj.length + 4;
	}

}
