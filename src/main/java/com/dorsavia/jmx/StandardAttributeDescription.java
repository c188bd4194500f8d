package com.dorsavia.jmx;

/**
 * Describes one attribute exported by an AttributeGroup.
 */
public interface StandardAttributeDescription {

	/**
	 * Return the name of the attribute
	 * 
	 * @return
	 */
	String getName();

	/**
	 * Return the kind of monitoring attribute.
	 * 
	 * @return
	 */
	AttributeKind getKind();

	/**
	 * Return the description of the monitoring attribute.
	 * 
	 * @return
	 */
	String getDescription();

	/**
	 * Return true if this attribute is writable.
	 * 
	 * @return
	 */
	boolean isWritable();

}
