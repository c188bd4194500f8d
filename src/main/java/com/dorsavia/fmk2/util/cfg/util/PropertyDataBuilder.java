/*
 * Builds a PropertyData from a <property> element for XMLConfigBuilder. A lone "name" attribute
 * plus non-empty text makes a text property: <property name="a">x</property> gives name a and
 * value x. Any other lone attribute is the name and its value the value: <property port="80"/>
 * gives port=80. Exactly two attributes are read as "name" and "value".
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.LightBuilder;

class PropertyDataBuilder extends LightBuilder<PropertyData> {

	public PropertyDataBuilder() {
		// Text is kept untrimmed because it can be the property value itself.
		setIgnoreText(false);
		setTrimText(false);
		setCloneAttributes(true);
	}

	@Override
	public PropertyData getInstance(IXSReadContext ctx) {
		PropertyData data = new PropertyData();
		boolean isTextProperty = false;
		switch (ctx.getAttributeCount()) {
		case 1:
			String name = ctx.attributeNames().next();
			if (name.equals("name") && !ctx.getText().isEmpty()) {
				data.setName(ctx.getAttribute("name"));
				data.setValue(ctx.getText(), true);
				isTextProperty = true;
				break;
			} else {
				data.setName(name);
				data.setValue(ctx.getAttribute(name), false);
				break;
			}
		case 2:
			data.setName(ctx.getAttribute("name"));
			data.setValue(ctx.getAttribute("value"), false);
			break;
		default:
			// No attributes, or three or more, are rejected.
			throw new IllegalArgumentException("Invalid number of attributes in <property>");
		}
		if (!isTextProperty) {
			data.setComment(ctx.getText()); // text is the value for text properties, a comment otherwise
		}
		return data;
	}
}
