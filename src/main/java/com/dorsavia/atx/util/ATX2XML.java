/*
 * Converts ATX1 lines into XML by serving as the handler an ATX1Reader calls back into. Each
 * element start, element end and text event is passed straight on to the wrapped XMLWriter. The
 * static helpers pair a reader with a new handler, flatten loosely typed arguments into lines, and
 * for toXML gather the output into a string once the writer is flushed.
 */
package com.dorsavia.atx.util;

import com.dorsavia.atx.ATXHandler;
import com.dorsavia.atx.Attributes;
import com.dorsavia.atx.atx1.ATX1Reader;
import com.dorsavia.xml.XMLWriter;

import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ATX2XML implements ATXHandler {

    private final XMLWriter writer;

    public ATX2XML(XMLWriter writer) {
        this.writer = writer;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws Exception {
        writer.startElement(name);
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are copied by qualified name, in their index order, and values are passed
            // through unchanged.
            writer.addAttribute(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws Exception {
        writer.endElement(name);
    }

    @Override
    public void characters(String text) throws Exception {
        writer.addText(text);
    }

    public static void atxToWriter(XMLWriter writer, String...atx1) throws Exception {
        new ATX1Reader(new ATX2XML(writer)).parse(atx1);
    }
    /**
     * Takes mixed or nested arguments. A plain String array still binds to the String overload
     * above.
     */
    public static void atxToWriter(XMLWriter writer, Object...atx1) throws Exception {
        atxToWriter(writer, toLines(atx1));
    }

    private static String[] toLines(Object[] data) {
        ArrayList<String> res = new ArrayList<>(data.length);
        addToList(res, data);
        return res.toArray(new String[0]);
    }

    /**
     * Nested arrays are walked depth first and null items are dropped, so {"a", {"b", null, 3}}
     * gives the lines "a", "b", "3".
     */
    private static void addToList(List<String> list, Object item) {
        if (item instanceof Object[]) {
            for (Object i : (Object[]) item) {
                addToList(list, i);
            }
        } else if (item != null) {
            list.add(item.toString());
        }
    }

    public static String toXML(String data) throws Exception {
        // Splits only on "\n", so with "\r\n" input each line keeps a trailing "\r".
        return toXML(data.split("\n"));
    }

    public static String toXML(String... str) throws Exception {
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw, true, true, false);
        atxToWriter(writer, str);
        // The writer is flushed before sw is read, so that any output it still holds reaches the
        // string.
        writer.flush();
        return sw.toString();
    }

    public static void main(String[] args) throws Exception {
        XMLWriter writer = new XMLWriter(new OutputStreamWriter(System.out));
        // Only args[0] is converted, as a single line; an empty args array throws
        // ArrayIndexOutOfBoundsException.
        atxToWriter(writer, args[0]);
        writer.flush();
    }
}
