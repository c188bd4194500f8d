package com.dorsavia.jmx;

/**
 * A group of attributes for monitoring.
 *
 */
public interface AttributeGroup {

	/**
	 * Return the name of this group.
	 * 
	 * @return
	 */
	String name();

	/**
	 * Return the classname properties of the group registered in ObjectName of
	 * attributes exported in this group.
	 * 
	 * @return
	 */
	String[] getObjectNamePropKeys();

	/**
	 * Return the standard attributes managed in this group.
	 * 
	 * @return
	 */
	StandardAttributeDescription[] getStandardAttributesDescriptions();

}
