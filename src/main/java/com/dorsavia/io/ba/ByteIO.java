/*
 * Stores a Byte as a single byte; null is written as 0, so it reads back as 0, never as null.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class ByteIO implements BASerializer<Byte>
{
	public static final ByteIO INSTANCE = new ByteIO();

	@Override
	public Byte read(byte[] buf, int[] pos)
	{
		return (byte) BAIO.read8(buf, pos);
	}

	@Override
	public int write(byte[] buf, int pos, Byte obj)
	{
		byte val = (obj == null) ? (byte) 0 : obj.byteValue();
		return BAIO.write8(val, buf, pos);
	}

}
