/*
 * Writes small documents with XMLWriter in three setups and compares the exact text: declaration
 * and tab indentation on, all flags off, and a byte-buffered UTF-8 writer.
 */
package com.dorsavia.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLWriterTest {

	@Test
	public void writesEscapedIndentedDocuments() throws Exception {
		StringWriter sw = new StringWriter();
		XMLWriter w = new XMLWriter(sw, true, true, true);
		w.startElement("root");
		// Attribute values escape <, ", & and ' as entities.
		w.addAttribute("a", "x<\"&'y");
		w.addAttribute("n", (Object) 5);
		w.addAttribute("o", new StringBuilder("1<\"2"));
		// "--" is not allowed inside an XML comment, so it is broken up as "- -".
		w.addComment("c -- d");
		w.startElement("child");
		w.addText("t<>&");
		w.endElement("child");
		w.addTextElement("e", "v");
		w.addSimpleElement("s", "k", "v2");
		w.startElement("empty");
		w.endElement();
		w.endElement("root");
		w.flush();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root a=\"x&lt;&quot;&amp;&apos;y\" n=\"5\" o=\"1&lt;&quot;2\">\n\t<!-- c - -  d -->\n"
				+ "\t<child>t&lt;&gt;&amp;</child>\n\t<e>v</e>\n\t<s k=\"v2\"/>\n\t<empty/>\n</root>\n", sw.toString());

		StringWriter flat = new StringWriter();
		XMLWriter f = new XMLWriter(flat, false, false, false);
		f.startElement("cd");
		// A newline in an attribute becomes &#xA;, and "]]>" inside CDATA is split as "] ]>".
		f.addAttribute("nl", "a\nb");
		f.addCData("a]]>b");
		f.endElement();
		assertEquals("<cd nl=\"a&#xA;b\"><![CDATA[a] ]>b]]></cd>", flat.toString());
		assertEquals("<&\"'", XMLWriter.unescapeXML("&lt;&amp;&quot;&apos;"));
		// Escaping then unescaping returns the input, entity-like text included.
		assertEquals("a&lt;b&amp;gt;", XMLWriter.unescapeXML(XMLWriter.escapeXML("a&lt;b&amp;gt;")));
		try {
			f.startElement("a");
			// Closing with a name other than the open element's throws IllegalStateException.
			f.endElement("b");
			fail();
		} catch (IllegalStateException expected) {
		}

		XMLWriter b = XMLWriter.get("UTF-8");
		b.startElement("é");
		b.endElement();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<é/>\n", new String(b.toBytes(), StandardCharsets.UTF_8));
	}
}
