package com.dorsavia.fmk2.util.monitor;

import java.io.IOException;

/**
 * Destination of the indicators, provides interface to write their data
 * 
 * 
 */
public interface Sink {

	/**
	 * Start a new message.
	 * 
	 * @throws Exception 
	 */
	void startMessage() throws Exception;

	/** Flush the data to the underlying transport */
	void flush() throws Exception;

	/**
	 * Add a long property
	 * @param name Name of the property to set 
	 * @param value Value associated with this property 
	 * @throws IOException 
	 */
	void addLong(String name, long value) throws IOException;

	/**
	 * Add an int property
	 * @param name Name of the property to set 
	 * @param value Value associated with this property 
	 * @throws IOException 
	 */
	void addInt(String name, int value) throws IOException;

	/**
	 * Add a double property
	 * @param name Name of property to set
	 * @param value Value associated  with this property 
	 * @throws IOException
	 */
	void addDouble(String name, double value) throws IOException;

	/**
	 * Add a string property.
	 *  Said that the best is to do not use strings in the Monitored values...
	 * @param name Name of the property to set 
	 * @param value Value associated with this property 
	 * @throws IOException 
	 */
	void addString(String name, String value) throws IOException;

	/**
	 * Add a boolean property
	 * @param name Name of the property to set 
	 * @param value Value associated with this property 
	 * @throws IOException
	 */
	void addBoolean(String name, Boolean value) throws IOException;

}
