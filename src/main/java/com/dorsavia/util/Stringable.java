package com.dorsavia.util;

/**
 * An object that can be dumped to a string by effectively appending to a
 * provided string builder.
 * <p>
 * Designed for efficiency to avoid any intermediate String objects.
 */
public interface Stringable {

	/** Build the string describing the object */
	public StringBuilder append(StringBuilder s);

}
