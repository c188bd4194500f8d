/*
 * Stores a Boolean as one byte: -1 for null, 0 for false, 1 for true.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class BooleanIO implements BASerializer<Boolean>
{
	public static final BooleanIO INSTANCE = new BooleanIO();

	@Override
	public Boolean read(byte[] buf, int[] pos)
	{
		// Any byte other than these three is rejected as corrupt rather than coerced.
		int res = BAIO.read8(buf, pos);
		switch (res)
		{
			case -1:
				return null;
			case 0:
				return false;
			case 1:
				return true;
			default:
				throw new IllegalStateException("Expecting 0, 1 or -1, got: " + res);
		}
	}

	@Override
	public int write(byte[] buf, int pos, Boolean obj)
	{
		int val = obj == null ? -1 : (obj ? 1 : 0);
		return BAIO.write8(val, buf, pos);
	}

}
