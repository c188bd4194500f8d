/*
 * Builds a HashMap from the element's attributes except builder, then adds the key and value from
 * each nested entry element. castIntMap copies such a map into an IntMap keyed by parsed integers.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.util.IntHashMap2;
import com.dorsavia.util.IntMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * builds a string->object map from the element's attributes (except "builder")
 * and from the tags of the form
 * {@code <entry key="mapKey" value="mapValue" type="valueType" />}
 */
public class MapBuilder extends AbstractBuilder<Map<String,Object>> {

	
	public static final MapBuilder INSTANCE = new MapBuilder();
	
	public MapBuilder() {
		this(null);
	}
	
	public MapBuilder(final Class<?> valueType) {
		register("entry", new MapEntryBuilder(valueType));
	}

	@Override
	public Map<String,Object> init(IXSReadContext context) throws Exception {
		// Attributes are put at element start, so an entry element with the same key later
		// replaces the attribute's value.
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> it = context.attributeNames();
		while (it.hasNext()) {
			String key = it.next();
			if (!"builder".equals(key)) {
				map.put(key, context.getAttribute(key));
			}
		}
		return map;
	}
	
	@Override
	public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
		// Children with other names are ignored.
		if (name.equals("entry")) {
			Object[] arr = (Object[]) object;
			Map<String,Object> map = get(ctx);
			map.put((String) arr[0], arr[1]);
		}
	}
	
	/**
	 * Each key goes through Integer.parseInt, so a non-numeric key throws NumberFormatException;
	 * values are cast unchecked, e.g. {"7": "a"} becomes 7 → "a".
	 */
	public static <T> IntMap<T> castIntMap(final Map<String,Object> actual) {
		IntMap<T> expected = new IntHashMap2<T>();
		for (Map.Entry<String, Object> entry : actual.entrySet()) {
			@SuppressWarnings("unchecked")
			T t = (T) entry.getValue();
			expected.put(Integer.parseInt(entry.getKey()), t);
		}
		return expected;
	}

}
