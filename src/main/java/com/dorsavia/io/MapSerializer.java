/*
 * Serializes maps through AbstractSerializer with version 1, as an entry count followed by
 * alternating keys and values, each through Serialization, and reads them back into a HashMap.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MapSerializer extends AbstractSerializer<Map<?, ?>> {
	private static final int SERIAL_VERSION = 1;

	public MapSerializer() {
		super(SERIAL_VERSION);
	}

	@Override
	public void doSerialize(Map<?, ?> map, OutputStream out) throws IOException {
		final Set<?> entrySet = map.entrySet();
		IO.writeInt(out, entrySet.size());

		for (Iterator<?> i = entrySet.iterator(); i.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?,?>) i.next();
			Serialization.serialize(entry.getKey(), out);
			Serialization.serialize(entry.getValue(), out);
		}
	}

	@Override
	public Map<?, ?> doDeserialize(InputStream in) throws IOException {
		int count = IO.readInt(in);
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		for (int i=0;i<count;i++) {
			// Java evaluates the key argument before the value, which matches the write order. A
			// repeated key keeps its last value, and entry order is not kept.
			map.put(Serialization.deserialize(in), Serialization.deserialize(in));
		}
		return map;
	}

}
