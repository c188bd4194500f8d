/*
 * Sets a JVM-wide system property as a side effect and returns null.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

public class SystemPropertyBuilder extends AbstractBuilder<String> {

	/**
	 * sets a system property
	 */
	@Override
	public String getInstance(IXSReadContext context) throws Exception {
		// With one attribute, its name and value become the property, e.g. foo="bar" sets foo=bar;
		// otherwise the name and value attributes are used.
		if (context.getAttributeCount() == 1) {
			System.setProperty(context.getAttributeName(0), context.getAttribute(0));
		} else {
			String name = context.getAttribute("name");
			String value = context.getAttribute("value");
			System.setProperty(name, value);
		}
		return null;
	}

}
