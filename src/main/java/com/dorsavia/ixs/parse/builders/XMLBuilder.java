/*
 * Copies the element being read, with its attributes, nested elements and text, onto an XMLWriter.
 * init opens the element on a writer. Each child that no registered sub-builder claims gets its
 * own XMLBuilder writing into that same writer. getInstance writes the trimmed text and closes the
 * element.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.util.Check;
import com.dorsavia.xml.XMLWriter;

public class XMLBuilder extends AbstractBuilder<XMLWriter> {
    /**
     * Writer of the enclosing element. It is null for a top-level builder, which then gets a fresh
     * writer from XMLWriter.get in init.
     */
    private final XMLWriter parent;
    private final String charset;

    /**
     * Shared instance that writes UTF-8 and has variable evaluation turned off.
     */
    public static final XMLBuilder NO_EVAL = new NoEvalXMLBuilder();

    public XMLBuilder() {
        this("UTF-8");
    }

    public XMLBuilder(String charset) {
        this(null, Check.notNull("charset", charset));
    }

    /**
     * Used for nested elements. The charset is null here and goes unused, because init takes the
     * non-null parent writer instead.
     */
    XMLBuilder(XMLWriter w, String charset) {
        this.parent = w;
        this.charset = charset;
    }

    @Override
    public XMLWriter init(IXSReadContext ctx) throws Exception {
        XMLWriter w = (parent != null) ? parent : XMLWriter.get(charset);
        w.startElement(ctx.getName());
        for (String attr : ctx.attributes())
            w.addAttribute(attr, ctx.getAttribute(attr));
        return w;
    }

    @Override
    public IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name) {
        IXSBuilder<?> b = super.getSubBuilder(ctx, name);
        if (b != null) return b;
        // Any child not claimed by a registered sub-builder is copied as raw XML into this
        // element's writer, obtained through get(ctx).
        return new XMLBuilder(get(ctx), null);
    }

    @Override
    public XMLWriter getInstance(IXSReadContext ctx) throws Exception {
        XMLWriter w = get(ctx);
        // trim the elements to avoid copying all the whitespaces.
        w.addText(ctx.getText().trim());
        w.endElement();
        return w;
    }

    public static final class NoEvalXMLBuilder extends XMLBuilder {
        public NoEvalXMLBuilder() {
            super("UTF-8");
            setEvaluateVariables(false);
        }
    }
}
