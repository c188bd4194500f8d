/*
 * Stores a Character as a 16-bit value, reserving 0xFFFE to stand for null.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

public class CharIO implements BASerializer<Character>
{
	public static final CharIO INSTANCE = new CharIO();
	private static final char NULL_CHARACTER = (char) 0xFFFE;

	@Override
	public Character read(byte[] buf, int[] pos)
	{
		// Casting to char compares the unsigned 16-bit value with the reserved one.
		char res = (char) BAIO.readShort(buf, pos);
		if (res == NULL_CHARACTER)
			return null;
		return res;
	}

	@Override
	public int write(byte[] buf, int pos, Character obj)
	{
		char val = (obj == null) ? NULL_CHARACTER : obj.charValue();
		return BAIO.writeShort(val, buf, pos);
	}

}
