package com.dorsavia.atx;

import java.io.IOException;

/**
 * Writes atx files.
 * 
 */
public interface ATXWriter {

	/**
	 * Starts an element.
	 * 
	 * @param name
	 *            the element name. Should not contain spaces, > or the wrong
	 *            number of quotes
	 */
    void startElement(String name) throws IOException;

	/**
	 * Ends an element.
	 */
    void endElement(String name) throws IOException;

	/**
	 * Adds an attribute to an element.
	 * 
	 * @param name
	 *            the name of the attribute. Should not contain spaces or =
	 * @param value
	 */
    void addAttribute(String name, Object value) throws IOException;

    /**
     * Flushes the underlying output. Call it once writing is done.
     */
    void flush() throws IOException;

    /**
     * Adds a text line at the current nesting depth.
     */
    void addText(String text) throws IOException;
}
