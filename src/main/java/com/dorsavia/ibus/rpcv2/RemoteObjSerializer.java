/*
 * Turns remote objects into bus object ids and back, writing one int per object. Reading resolves
 * the id through the bus client as the class given at construction, and yields the local view of
 * the resolved object.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RemoteObjSerializer implements Serializer<Object>
{
	private final AbstractClient bus;

	private final Class<?> cls;

	public RemoteObjSerializer(AbstractClient bus, Class<?> cls)
	{
		super();
		this.bus = bus;
		this.cls = cls;
	}

	@Override
	public void serialize(Object obj, OutputStream out) throws IOException
	{
		IO.writeInt(out, bus.getObjectId(obj));
	}

	@Override
	public Object deserialize(InputStream in) throws IOException
	{
		int oid = IO.readInt(in);
		// An id of -1 is read as no object, so it yields null without asking the bus to resolve
		// anything.
		if (oid == -1)
		{
			return null;
		}
		return bus.resolveObject(cls, oid).getLocal();
	}

	public Class<?> getType()
	{
		return cls;
	}

	@Override
	public String toString()
	{
		return "RemoteObjSerializer(" + cls.getCanonicalName() + ", " + bus + ")";
	}

}
