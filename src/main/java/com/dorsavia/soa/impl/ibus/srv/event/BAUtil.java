/*
 * Decodes length-prefixed arrays from a byte buffer. A short gives the element count, then one
 * byte is read per element at the shared cursor pos.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.io.BAIO;

public class BAUtil
{

	public static char[] readCharArray(byte[] buf, int[] pos)
	{
		char[] result = new char[BAIO.readShort(buf, pos)];
		for (int i = 0; i < result.length; i++)
		{
			// Masking with 0xff maps each byte to a char from 0 to 255, so byte 0xE9 becomes char
			// 233 instead of a sign-extended value.
			result[i] = (char) (BAIO.read8(buf, pos) & 0xff);
		}
		return result;
	}

	public static byte[] readByteArray(byte[] buf, int[] pos)
	{
		byte [] result = new byte[BAIO.readShort(buf, pos)];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = (byte) (BAIO.read8(buf, pos) & 0xff);
		}
		return result;
	}
}
