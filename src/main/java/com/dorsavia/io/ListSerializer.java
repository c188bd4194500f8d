/*
 * Serializes lists as an int element count, -1 for null, followed by each element through
 * Serialization, and reads them back into an ArrayList.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

final class ListSerializer implements Serializer<List<?>> {

	public ListSerializer() {
	}

	@Override
	public void serialize(List<?> list, OutputStream out) throws IOException {
		if (list == null) {
			IO.writeInt(out, -1);
			return;
		}
		IO.writeInt(out, list.size());
		for (int i = 0; i < list.size(); i++)
			Serialization.serialize(list.get(i), out);
	}

	@Override
	public List<?> deserialize(InputStream in) throws IOException {
		// Elements are read back in written order; any length below -1 throws
		// StreamCorruptedException.
		final int len = IO.readInt(in);
		if (len < -1) {
			throw new StreamCorruptedException("Negative array length!");
		}
		if (len == -1) {
			return null;
		}
		List<Object> list = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			list.add(Serialization.deserialize(in));
		}
		return list;
	}
}
