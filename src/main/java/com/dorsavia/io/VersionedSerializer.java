package com.dorsavia.io;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

/**
 * Class handling serialisation objects. Each stream contains a version number selecting the implementation
 * of specific version used for deserialize the data. The version number can be anything from zero to
 * 256 (exclusively). The zero version stands for a null pointer.
 */
public abstract class VersionedSerializer<T> implements Serializer<T>
{
	private static final Log log = Logging.get(VersionedSerializer.class);
	private final AbstractSerializer<T>[] serializers = new AbstractSerializer[256];
	private AbstractSerializer<T> defaultSerializer;
	private int version = -1;

	/**
	 * The first serializer added becomes the one used for writing, and later additions leave it
	 * unchanged. ver must be 0 to 255, or the array index throws.
	 */
	public void addSerializer(int ver, AbstractSerializer<T> ser)
	{
		serializers[ver] = ser;
		if (defaultSerializer == null)
		{
			version = ver;
			defaultSerializer = ser;
		}
	}

	public AbstractSerializer<T> getSerializer(int ver)
	{
		checkVersion(ver);
		return serializers[ver];
	}

	/**
	 * Throws IllegalArgumentException for an unregistered version and leaves the current one
	 * unchanged.
	 */
	public void setCurrentVersion(int version)
	{
		checkVersion(version);
		this.version = version;
		defaultSerializer = serializers[version];
	}

	private void checkVersion(int ver)
	{
		if (serializers[ver] == null)
			throw new IllegalArgumentException("Unsupported version: " + ver);
	}

	@Override
	public final void serialize(T obj, OutputStream out) throws IOException
	{
		defaultSerializer.serialize(obj, out);
	}

	@Override
	public final T deserialize(InputStream in) throws IOException
	{
		int ver = in.read();
		if (ver == -1)
			throw new EOFException();
		if (ver == 0)
			return null;
		// Reading another registered version also makes it the one used by later serialize calls
		// on this instance.
		if (ver != version)
		{
			log.warn("%s: Found serialization format %d != %d. Switching.", getClass().getSimpleName(), ver, version);
			if (serializers[ver] == null)
				throw new StreamCorruptedException("Unsupported format version: " + ver);
			defaultSerializer = serializers[ver];
			version = ver;
		}
		return serializers[ver].doDeserialize(in);
	}

}
