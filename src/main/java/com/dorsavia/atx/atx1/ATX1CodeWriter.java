package com.dorsavia.atx.atx1;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes out ATX files that are files that hold Java String constants. The main
 * difference is that every line output starts with a double quote and lines
 * are separated by a closing double quote and a ",".
 * 
 */
public class ATX1CodeWriter extends ATX1Writer {

	/**
	 * Create a new ATX1CodeWriter.
	 * 
	 * @param buf
	 *            the file to write to
	 */
	public ATX1CodeWriter(Writer buf) {
		super(buf);
	}

	/**
	 * Outputs a new line.
	 */
	@Override
	protected void newLine() throws IOException {
		// The first line only opens a quote. Each later line closes the previous literal, adds a
		// comma and opens the next.
		if (!started) {
			started = true;
			buf.append("\"");
		} else {
			buf.append("\",\n\"");
		}
	}

	@Override
	protected String format(Object value) {
		// Backslashes are doubled after the base escaping, so the value a b becomes a\ b and then
		// a\\ b in the literal.
		return super.format(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
