/*
 * Converts XML to ATX as a SAX content handler. Element events go straight to an ATXWriter, while
 * character data is buffered and written only when the next start or end tag arrives. toATX1
 * parses a string with a reader from SecureXMLUtils into an ATX1Writer and returns the text. main
 * does the same for a source named on the command line, using ATX1CodeWriter when "-code" comes
 * first.
 */
package com.dorsavia.atx.util;

import com.dorsavia.atx.ATXWriter;
import com.dorsavia.atx.atx1.ATX1CodeWriter;
import com.dorsavia.atx.atx1.ATX1Writer;
import com.dorsavia.xml.SecureXMLUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XML2ATX extends DefaultHandler {

	private final ATXWriter writer;
	/**
	 * Text of the current node; a parser may deliver it in several chunks.
	 */
	private final StringBuilder text = new StringBuilder();

	public XML2ATX(ATXWriter writer) {
		this.writer = writer;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		try {
			// Pending text is written before the new element opens, so text that comes before a
			// child stays ahead of it in the output.
			addText();
			writer.startElement(name);
			for (int i = 0; i < attributes.getLength(); i++) {
				// Backslashes are doubled, so a\b is written as a\\b; no other character is
				// changed.
				writer.addAttribute(attributes.getQName(i), escape(attributes.getValue(i)));
			}
		} catch (IOException e) {
			// Wrapped in an unchecked exception because this override may only throw SAXException.
			throw new RuntimeException(e);
		}
	}

	private String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\");
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		try {
			addText();
			writer.endElement(name);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only buffers the text; it is written by addText at the next tag.
		text.append(ch, start, length);
	}

	private void addText() throws IOException {
		// The whole text is trimmed and skipped if it is whitespace only, so indentation between
		// elements never reaches the output.
		String s = text.toString().trim();
		text.setLength(0);
		if (s.length() == 0) {
			return;
		}
		// Only the text as a whole was trimmed, so inner lines keep their indentation: "  a\n  b
		// " becomes the lines "a" and "  b".
		for (String line : s.split("\n")) {
			writer.addText(line);
		}
	}

	public static String toATX1(String xml) throws IOException, SAXException {
		XMLReader reader = SecureXMLUtils.newXmlReader();
		StringWriter sw = new StringWriter();
		ATX1Writer writer = new ATX1Writer(sw);
		XML2ATX h = new XML2ATX(writer);
		reader.setContentHandler(h);
		reader.parse(new InputSource(new StringReader(xml)));
		// Flushed so that any output the writer still holds reaches sw before it is read.
		writer.flush();
		return sw.toString();
	}

	public static void main(String[] args) throws Exception {
		XMLReader reader = SecureXMLUtils.newXmlReader();
		OutputStreamWriter buf = new OutputStreamWriter(System.out);
		ATX1Writer writer = new ATX1Writer(buf);
		int i = 0;
		// With "-code" the input is args[1] and the two-space indent is set; otherwise the input
		// is args[0].
		if (args[0].equals("-code")) {
			writer = new ATX1CodeWriter(buf);
			writer.setIndentString("  ");
			i++;
		}
		XML2ATX h = new XML2ATX(writer);
		reader.setContentHandler(h);
		// InputSource(String) takes a system ID such as a file path or URI, not XML content.
		reader.parse(new InputSource(args[i]));
		writer.flush();
	}
}
