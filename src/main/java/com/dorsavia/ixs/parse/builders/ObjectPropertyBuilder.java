/*
 * Turns an element into a pair {name, object}, taking the name from its "name" or "key" attribute
 * and the object from its only sub-element; IXSParseException is thrown when no name is given or
 * the sub-element count isn't one.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSParseException;
import com.dorsavia.ixs.parse.IXSReadContext;

import java.util.Iterator;

public class ObjectPropertyBuilder extends AbstractBuilder<Object[]> {

	@Override
	public Object[] getInstance(IXSReadContext context) throws Exception {
		// "name" takes precedence over "key".
		String name = context.getAttribute("name", context.getAttribute("key", null));
		// A missing name fails here, before any sub-element is looked at.
		if (name == null) {
			throw new IXSParseException("<objectProperty> needs a 'key' or 'name' attribute");
		}
		Iterator<?> objs = context.objects();
		if (!objs.hasNext()) {
			throw new IXSParseException("<objectProperty> needs exactly one sub-element");
		}
		// Exactly one sub-element is expected. A second one is rejected below.
		Object[] res = new Object[] {name, objs.next()};
		// The pair is built before this check, but it is discarded if a second sub-element
		// follows.
		if (objs.hasNext()) {
			throw new IXSParseException("<objectProperty> needs exactly one sub-element");
		}
		return res;
	}

}
