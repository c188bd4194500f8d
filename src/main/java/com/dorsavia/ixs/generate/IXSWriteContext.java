package com.dorsavia.ixs.generate;

import com.dorsavia.xml.XMLWriter;

import java.io.IOException;

/**
 * Provides context for writing ixs files.
 */
public interface IXSWriteContext 
{
	/**
	 * Writes the string in <pre>val</pre> as an attribute.
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, String val ) throws IOException;

	/**
	 * Writes the given value as a double attribute value
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, double val ) throws IOException;

	/**
	 * Writes the given value as a integer attribute value
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, int val ) throws IOException;

	/**
	 * Writes the given value as a integer attribute value,
	 * but only if the value is different from default value
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, int val, int ifNot ) throws IOException;

	/**
	 * Writes the given value as a boolean attribute value
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, boolean val ) throws IOException;

	/**
	 * Writes the given value as a boolean attribute value,
	 * but only if the value is different from default value
	 * 
	 * @param name name of attribute.
	 * @param val value of attribute.
	 */
	void addAttribute( String name, boolean val, boolean ifNot ) throws IOException;
	
	/**
	 * Adds an object using the specified converter.
	 * 
	 * @param name name to use for the object as a xml element.
	 * @param o object to add
	 * @param ser serializer to use.
	 */
	<T> void addObject( String name, T o, IXSSerializer<T> ser ) throws IOException;
	
	/**
	 * Adds an object using the automatic converter specified for the objects class.
	 * 
	 * @param name name to use for the object as a xml element.
	 * @param o object to add
	 */
	void addObject( String name, Object o ) throws IOException;
	
	/**
	 * Access the internal writer.
	 */
	XMLWriter getWriter();
}
