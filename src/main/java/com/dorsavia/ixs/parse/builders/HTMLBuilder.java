/*
 * Collects an HTML-like fragment into one StringBuilder and serves every nested element from a
 * fixed list with this same instance. A depth counter keeps the outer element out of the text
 * while nested tags are rewritten with single-quoted attributes. The buffer and depth are instance
 * fields, so one instance holds one fragment at a time.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

import java.util.Arrays;

public class HTMLBuilder extends AbstractBuilder<StringBuilder> {
	
	private final static String[] SUB_NODES = new String[] {
		"a",
		"b",
		"code",
		"i",
		"tt",
		"u",
		"ul",
		"li",
		"sup",
		"pre"
	};
	
	static {
		// Sorted once at class load because the binarySearch in isAllowed needs a sorted array.
		Arrays.sort(SUB_NODES);
	}
	
	public HTMLBuilder() {
		super();
		setEvaluateVariables(true);
		setCloneAttributes(false);
		setStoreObjects(false);
	}
	
	@Override
	public boolean allowsBuilderOverride(String name) {
		return false;
	}
	
	private boolean isAllowed(String subNode) {
		return Arrays.binarySearch(SUB_NODES, subNode) >= 0;
	}
	
	@Override
	public IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name) {
		if (!isAllowed(name)) {
			// Any element outside the list aborts parsing.
			throw new RuntimeException(name + " is not allowed.");
		}
		return this;
	}
	
	@Override
	public void characters(IXSReadContext context, char[] chars, int start, int length) {
		buffer.append(chars, start, length);
	}
	
	private final StringBuilder buffer = new StringBuilder(512);
	private int position = 0;
	
	@Override
	public StringBuilder init(IXSReadContext c) throws Exception {
		// Depth 0 is the outer element and is not written: `<d>x<b>y</b></d>` yields "x<b>y</b>".
		if (position > 0) {
			buffer.append('<').append(c.getName());
			for (String attr : c.attributes()) {
				buffer.append(' ').append(attr).append("='").append(c.getAttribute(attr)).append('\'');
			}
			buffer.append('>');
		}
		position++;
		return buffer;
	}


	@Override
	public StringBuilder getInstance(IXSReadContext ctx) throws Exception {
		position--;
		if (position > 0) {
			buffer.append('<').append('/').append(ctx.getName()).append('>');
		}
		return buffer;
	}

}
