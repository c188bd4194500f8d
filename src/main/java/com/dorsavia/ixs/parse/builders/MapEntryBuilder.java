/*
 * Turns an entry element into a {key, value} array, coercing the value from its string form when a
 * type is known.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.util.Coerce;
import com.dorsavia.util.ParseUtils;

public class MapEntryBuilder extends AbstractBuilder<Object[]> {
	
	private final Class<?> valueType;
	
	public MapEntryBuilder() {
		this(null);
	}
	
	public MapEntryBuilder(final Class<?> valueType) {
		this.valueType = valueType;
	}

	@Override
	public Object[] init(IXSReadContext ctx) throws Exception {
		String key = ctx.getAttribute("key");
		String str = ctx.getAttribute("value");
		String type = ctx.getAttribute("type", null);
		Object value;
		// A type attribute takes priority over the constructor's valueType; with neither, the raw
		// string is kept.
		if (type != null) {
			value = Coerce.coerce(str, String.class, ParseUtils.parseType(type));
		} else if (valueType != null){
			value = Coerce.coerce(str, String.class, valueType);
		} else {
			value = str;
		}
		return new Object[] {key, value};
	}

}
