/*
 * Serialises object arrays as a length prefix followed by each element written through the element
 * serializer, with -1 as the length for a null array. Reading rebuilds an array whose runtime
 * component type is the stored class.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ArrayIO<T> implements BASerializer<T[]>
{
	private final BASerializer<T> ser;
	private final Class<? extends T> cls;

	public ArrayIO(BASerializer<T> ser, Class<? extends T> cls)
	{
		this.ser = ser;
		this.cls = cls;
		if (ser == null)
			throw new NullPointerException("Object serializer for an array serializer must not be null.");
	}

	@Override
	public int write(byte[] buf, int pos, T[] arr)
	{
		return serializeArray(buf, pos, arr, ser);
	}

	@Override
	public T[] read(byte[] buf, int[] pos)
	{
		return deserializeArray(buf, pos, ser, cls);
	}

	public static final <T> int serializeArray(byte[] buf, int pos, T[] arr, BASerializer<T> ser)
	{
		if (arr == null)
			return BAIO.writeInt(-1, buf, pos);

		int cur = pos;
		// cur tracks the write position, so the returned total covers the prefix plus every
		// element.
		cur += BAIO.writeInt(arr.length, buf, pos);
		for (int i = 0; i < arr.length; i++)
		{
			cur += ser.write(buf, cur, arr[i]);
		}
		return cur - pos;
	}

	public static final <T> T[] deserializeArray(byte[] buf, int[] pos, BASerializer<T> ser, Class<? extends T> cls)
	{
		int len = BAIO.readInt(buf, pos);
		if (len == -1)
			return null;
		if (len < 0)
			throw new IllegalStateException("Invalid array length: " + len);

		// List capacity is capped by the bytes left, so a corrupt length of 1,000,000 with 20
		// bytes remaining preallocates only 20 slots.
		int remaining = Math.max(buf.length - pos[0], 0);
		List<T> list = new ArrayList<T>(Math.min(len, remaining));
		for (int i = 0; i < len; i++)
		{
			list.add(ser.read(buf, pos));
		}
		// Array.newInstance gives a real array of cls rather than Object[], and since its size
		// equals the list size toArray fills it in place.
		T[] arr = (T[]) Array.newInstance(cls, len);
		return list.toArray(arr);
	}
}
