/*
 * Stores a Date as its millisecond time in a long, with one fixed long value reserved to stand for
 * null.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

import java.util.Date;

public class DateIO implements BASerializer<Date>
{
	public static final DateIO INSTANCE = new DateIO();

	@Override
	public Date read(byte[] buf, int[] pos)
	{
		long res = BAIO.readLong(buf, pos);
		// sentinel value standing for null
		if (res == -2251799813685248L)
			return null;
		return new Date(res);
	}

	@Override
	public int write(byte[] buf, int pos, Date obj)
	{
		long val = (obj == null) ? -2251799813685248L : obj.getTime();
		return BAIO.writeLong(val, buf, pos);
	}

}
