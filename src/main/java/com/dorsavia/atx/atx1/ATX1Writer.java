package com.dorsavia.atx.atx1;

import com.dorsavia.atx.ATXWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * An implementation of the {@link ATXWriter} interface that writes files in the
 * ATX1 format.
 * 
 */
public class ATX1Writer implements ATXWriter {

	protected final Writer buf;
	private int level = 0;

    /**
     * Written once per level. ATXUtil.level rejects indentation that mixes spaces and tabs.
     */
    private CharSequence INDENT = "\t";

    //whether a line was already written on this file
	protected boolean started;

	/**
	 * Create a new ATX1Writer.
	 * 
	 * @param buf
	 *            the file to write to
	 */
	public ATX1Writer(Writer buf) {
		this.buf = buf;
	}

    public void setIndentString(String indent) {
        this.INDENT = indent;
    }

    @Override
	public void addAttribute(String name, Object value) throws IOException {
		// level counts open elements. Attributes are appended to the current line, so they must
		// directly follow startElement.
		if (level <= 0) {
			throw new IllegalStateException("Add an element first");
		}
        buf.append(' ').append(name).append('=').append(format(value));
	}

	@Override
	public void startElement(String name) throws IOException {
        // The separator goes before each line, so the output has no trailing newline.
        newLine();

        for(int i=0;i < level; i++)
            buf.append(INDENT);

        buf.append(name);

        level++;
	}

	/**
	 * Outputs a new line.
	 */
	protected void newLine() throws IOException {
		if (!started) {
			started = true;
		} else {
			buf.append('\n');
		}
	}

    @Override
    public void addText(String text) throws IOException {
        newLine();

        for(int i=0;i < level; i++)
            buf.append(INDENT);

        buf.append('>').append(text);
    }

    @Override
	public void endElement(String name) {
		// Nothing is written on end. The next line's shallower indentation closes the element.
		level--;
	}

	/**
	 * Formats a value into a string.
	 * 
	 * @param value
	 * @return the string form
	 */
	protected String format(Object value) {
		if (value == null) {
			// null is written as an empty value, giving key=.
			return "";
		}
		String s = value.toString();
		if (s.indexOf('\n') != -1) {
			throw new IllegalArgumentException("String contains newlines: " + s);
		}
		// Spaces are escaped so parseAttributes keeps them in one value: "a b" becomes a\ b. A
		// leading quote is escaped so it does not open a quoted value: 'x becomes \'x.
		return (s.startsWith("'") ? "\\" : "") + s.replace(" ", "\\ ");
	}

    @Override
    public void flush() throws IOException {
        buf.flush();
    }

}
