/*
 * Describes one selectable value of a property, with its label and description.
 */
package com.dorsavia.fmk2.util.cfg;

public interface PropertyOption {

	String getValue();
	String getDescription();
	String getLabel();
	Config toConfig();

}
