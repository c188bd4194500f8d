package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

/**
 * returns the raw XML wrapped by the current tag, including the tag itself. Text content is
 * trimmed and wrapped in CDATA, attributes are written with single quotes. E.g. the param tag:
 * <pre>
 *		&lt;param name="command"&gt;java -jar imc.jar&lt;/param&gt;
 *	</pre>
 * returns "&lt;param name='command'&gt;&lt;![CDATA[java -jar imc.jar]]&gt;&lt;/param&gt;"
 *
 */
public class RawStringBuilder extends AbstractBuilder<StringBuilder> {

	/**
	 * One buffer collects the whole subtree, because nested elements are built by this same
	 * instance.
	 */
	private final StringBuilder s = new StringBuilder(1024);

	private boolean inTextNode;
	private StringBuilder text;

	public RawStringBuilder() {
		// Text is kept raw, without variable substitution.
		setEvaluateVariables(false);
		setCloneAttributes(false);
		setStoreObjects(false);
	}

	@Override
	public boolean allowsBuilderOverride(String name) {
		return false;
	}
	
	@Override
	public boolean mustEvaluateIXSExtensions() {
		return false;
	}

	@Override
	public IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name) {
		return this;
	}

	private void checkStartText() {
		if (!inTextNode) {
			text = new StringBuilder(128);
			inTextNode = true;
		}
	}

	/**
	 * Text is trimmed and emitted as CDATA only if it is non-empty, so whitespace-only text is
	 * dropped.
	 */
	private void checkEndText() {
		if (inTextNode) {
			String t = text.toString().trim();
			if(t.length() > 0) {
				s.append("<![CDATA[").append(t).append("]]>");
			}
			text = null;
		}
		inTextNode = false;
	}

	@Override
	public void characters(IXSReadContext context, char[] chars, int start, int length) {
		checkStartText();
		text.append(chars, start, length);
	}

	@Override
	public StringBuilder init(IXSReadContext c) throws Exception {
		// Pending text is flushed before the tag so the document order is kept.
		checkEndText();
		s.append('<').append(c.getName());
		for (String attr : c.attributes()) {
			s.append(' ').append(attr).append("='").append(c.getAttribute(attr)).append('\'');
		}
		s.append('>');
		return s;
	}


	@Override
	public StringBuilder getInstance(IXSReadContext ctx) throws Exception {
		checkEndText();
		return s.append('<').append('/').append(ctx.getName()).append('>');
	}

}
