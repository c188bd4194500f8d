/*
 * Drives line-by-line ATX parsing for subclasses. Each parse entry point resets the element stack,
 * feeds every line through toNode and handle, and then ends whatever elements are still open. The
 * stack always starts with the ROOT sentinel, and subclasses push and pop NodeInfo entries on it
 * as indentation changes. uri and lineNumber serve only error messages.
 */
package com.dorsavia.atx.atx1;

import com.dorsavia.atx.ATXHandler;
import com.dorsavia.atx.ATXReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.LinkedList;

import org.xml.sax.InputSource;

/**
 * Abstract implementation of {@link ATXReader} intended for subclassing
 * 
 */
public abstract class AbstractATXReader implements ATXReader {
	/**
	 * Level -1 makes every real line, whose level is at least 0, deeper than the root.
	 */
	protected static final NodeInfo ROOT = new NodeInfo("", -1,
			(String[]) null);

	protected final ATXHandler handler;
	protected LinkedList<NodeInfo> stack;
    protected String uri;
    protected int lineNumber;

	public AbstractATXReader(ATXHandler handler) {
		this.handler = handler;
	}

	protected void reset() {
		lineNumber = 0;
		stack = new LinkedList<NodeInfo>();
		stack.add(ROOT);
	}

    @Override
	public void parse(String uri) throws Exception {
        String orig = uri;
        this.uri = orig;
        InputSource source = new InputSource(uri);
        // A path naming an existing local file is opened as a file URI; anything else must be a
        // URL string.
        if(new File(uri).exists())
            uri = new File(uri).toURI().toString();
        source.setByteStream(new URL(uri).openStream());
        try {
            parse(source);
        } finally {
            source.getByteStream().close();
        }
        this.uri = null;
	}

    @Override
	public void parse(InputSource source) throws Exception {
		reset();

		// A character stream is used first; a byte stream is decoded with the platform default
		// charset.
		Reader r = source.getCharacterStream() != null ? source.getCharacterStream()
				: new InputStreamReader(source.getByteStream());

		parse(new BufferedReader(r));
	}

    @Override
    public void parse(String... lines) throws Exception {
        reset();

        String line;
        StringBuilder builder;
        for(int i=0;i < lines.length;i++) {
            // A line ending in a backslash drops it and has the next element appended, so a x=1
            // plus backslash followed by " y=2" becomes a x=1 y=2; a backslash on the last element
            // stays.
            for(line = lines[i]; line.endsWith("\\") && i < lines.length - 1; line = builder.append(lines[++i]).toString()) {
                builder = new StringBuilder().append(line.substring(0, line.length() - 1));
            }
            // This path bypasses handleLine, so lineNumber stays 0 and errors carry no location.
            handle(toNode(line));
        }
        endPendingElements();
    }

    protected void parse(BufferedReader buf) throws Exception {
        String line;

        while ((line = buf.readLine()) != null) {
            handleLine(line);
        }
        endPendingElements();
    }

    private void handleLine(String line) throws Exception{
        this.lineNumber++;
        try {
            handle(toNode(line));
        } catch (Exception e) {
            Exception ex = new Exception(
                    "Error at "
                            + (uri != null ? uri+":" : "line ") + lineNumber + ": " + e.getMessage() + " ("
                            + line + ")");
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    protected void endPendingElements() throws Exception {
        while (stack.size() > 1) {
            handler.endElement(null, null, stack.getLast().name);
            stack.removeLast();
        }
    }

    protected abstract INodeInfo toNode(String line) throws Exception;

	protected abstract void handle(INodeInfo node) throws Exception;

}
