package com.dorsavia.ixs.generate;

import java.io.IOException;

/**
 * Interface that can be implemented by classes 
 * that are responsible for their own serialization.
 */
public interface IXSSerializable 
{
	/**
	 * Writes the state of the object.
	 * 
	 * @param ctx context to use for writing.
	 */
	void writeState( IXSWriteContext ctx ) throws IOException;
}
