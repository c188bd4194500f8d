/*
 * Returns a {key, value} pair from a property element.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSParseException;
import com.dorsavia.ixs.parse.IXSReadContext;

import org.xml.sax.SAXException;

public class PropertyBuilder extends AbstractBuilder<String[]> {
	public static final PropertyBuilder INSTANCE = new PropertyBuilder();

	@Override
	public String[] getInstance(IXSReadContext context) throws Exception {
		int count = context.getAttributeCount();
		// A lone attribute is itself the pair: `<property port="80"/>` gives {port, 80}, and
		// `<property name="x"/>` gives {name, x}.
		if (count == 1) {
			String name = context.attributeNames().next();
			return new String[]{name, context.getAttribute(name)};
		}


		String key = context.getAttribute("key", null);
		if(key == null){
			key = context.getAttribute("name", null);
		}
		// With several attributes but neither key nor name, parsing fails with a SAXException.
		if(key == null){
			throw new SAXException("Invalid property format: key (or name) unspecified");
		}

		String value = context.getAttribute("value");
		if(value == null){
			throw new IXSParseException("Invalid property format: value unspecified");
		}
		return new String[]{key, value};
	}


}
