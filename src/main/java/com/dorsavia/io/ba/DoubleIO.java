/*
 * Stores a Double as a double, with one fixed value reserved to stand for null; read compares it
 * exactly.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class DoubleIO implements BASerializer<Double>
{
	public static final DoubleIO INSTANCE = new DoubleIO();

	@Override
	public Double read(byte[] buf, int[] pos)
	{
		double res = BAIO.readDouble(buf, pos);
		// sentinel value standing for null
		if (res == -2.251799813685248E15)
			return null;
		return res;
	}

	@Override
	public int write(byte[] buf, int pos, Double obj)
	{
		double val = (obj == null) ? -2.251799813685248E15 : obj.doubleValue();
		return BAIO.writeDouble(val, buf, pos);
	}

}
