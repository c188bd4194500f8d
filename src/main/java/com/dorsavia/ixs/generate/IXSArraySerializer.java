package com.dorsavia.ixs.generate;

import java.io.IOException;

/**
 * Serializer for arrays. Basically serializes a array as a
 * list of elements with the same name.
 * @param <T> type of elements to serialize
 */
public class IXSArraySerializer<T> implements IXSSerializer<T[]>
{
	private final IXSSerializer<T> ser;
	private final String name;
	
	public IXSArraySerializer( String name, IXSSerializer<T> ser )
	{
		this.name = name;
		this.ser = ser;
	}

	/**
	 * Each element becomes its own sibling element under the same name. An empty array writes
	 * nothing.
	 */
	public void write(IXSWriteContext ctx, T[] array) throws IOException
	{
		for( T obj : array ) {
			ctx.addObject( name, obj, ser );
		}
	}
}
