package com.dorsavia.ixs.generate;

import java.io.IOException;

/**
 * Class interface that serializes an object as
 * an ixs file.
 * 
 * @param <T> type of object to write
 */
public interface IXSSerializer<T> 
{
	/**
	 * Writes the object in <tt>o</tt> as an ixs file.
	 * 
	 * @param ctx context to use.
	 * @param o object to write.
	 */
	void write( IXSWriteContext ctx, T o ) throws IOException;
}
