/*
 * Turns an element's trimmed text into an attribute of the stored parent context. It rejects
 * nested elements and a second definition of the same attribute.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSParseException;
import com.dorsavia.ixs.parse.IXSReadContext;

public class AttributeBuilder extends AbstractBuilder<String> {

	private final String name;
	private IXSReadContext parent;

	public AttributeBuilder(String name, IXSReadContext parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
		throw new IXSParseException("Element <" + context.getName() + "> should not contain nested elements");
	}

	@Override
	public String getInstance(IXSReadContext context) throws Exception {
		// The duplicate check reads the enclosing element's current attributes, so an inline
		// attribute or an earlier element with the same name raises IllegalStateException.
		String oldVal = context.getParent().getAttribute(name, null);
		if (oldVal != null) {
			throw new IllegalStateException("Attribute '" + name + "' already defined in element <" + context.getParent().getName() + " (" + context.getParent().getAttribute("name", "") + ")>");
		}
		// Surrounding whitespace is dropped, so text "  x " becomes "x".
		String str = getText(context).trim();
		parent.setAttribute(name, str);
		return str;
	}

}
