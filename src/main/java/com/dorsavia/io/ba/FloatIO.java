/*
 * Stores a Float as a float, with one fixed value reserved to stand for null; read compares it
 * exactly.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class FloatIO implements BASerializer<Float>
{
	public static final FloatIO INSTANCE = new FloatIO();

	@Override
	public Float read(byte[] buf, int[] pos)
	{
		float res = BAIO.readFloat(buf, pos);
		// sentinel value standing for null
		if (res == -4.194304E06F)
			return null;
		return res;
	}

	@Override
	public int write(byte[] buf, int pos, Float obj)
	{
		float val = (obj == null) ? -4.194304E06F : obj.floatValue();
		return BAIO.writeFloat(val, buf, pos);
	}

}
