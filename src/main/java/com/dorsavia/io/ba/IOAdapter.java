/*
 * Lets a byte-array serializer write to an OutputStream. The object is encoded into a scratch
 * array and the used prefix is then copied to the stream. Reading is left to subclasses; here
 * deserialize always throws.
 */
package com.dorsavia.io.ba;

import com.dorsavia.io.BASerializer;
import com.dorsavia.io.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOAdapter<T> implements Serializer<T>
{
	private final BASerializer<T> ser;
	private byte[] buffer;
	/**
	 * Each thread gets its own 4096-byte scratch array, reused across calls on that thread.
	 */
	private static ThreadLocal<byte[]> BUF = new ThreadLocal<byte[]>()
	{
		@Override
		protected synchronized byte[] initialValue()
		{
			return new byte[4096];
		};
	};

	public IOAdapter(BASerializer<T> ser)
	{
		this.ser = ser;
	}

	@Override
	public T deserialize(InputStream in) throws IOException
	{
		throw new UnsupportedOperationException("Redefine this method if you can");
	}

	@Override
	public void serialize(T obj, OutputStream out) throws IOException
	{
		// A buffer given through setBuffer takes priority over the per-thread one; the
		// serializer's return value bounds how much is written out.
		byte[] buf = (buffer != null) ? buffer : BUF.get();
		int len = ser.write(buf, 0, obj);
		out.write(buf, 0, len);
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

}
