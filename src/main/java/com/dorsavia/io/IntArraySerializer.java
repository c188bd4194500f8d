/*
 * Serializes int arrays as a four-byte length followed by each element as a big-endian int, with
 * length -1 standing for null.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

class IntArraySerializer implements Serializer<int[]> {

	public IntArraySerializer() {
	}

	@Override
	public void serialize(int[] arr, OutputStream out) throws IOException {
		if (arr==null) {
			IO.writeInt(out, -1);
			return;
		}
		IO.writeInt(out, arr.length);
		for (int i=0;i<arr.length;i++) 
			IO.writeInt(out, arr[i]);
	}

	@Override
	public int[] deserialize(InputStream in) throws IOException {
		final int len = IO.readInt(in);
		if (len<-1) {
			throw new StreamCorruptedException("Negative array length!");
		}
		if (len==-1) {
			return null;
		}
		int[] arr = new int[len];
		for (int i=0;i<arr.length;i++) {
			arr[i] = IO.readInt(in);
		}
		return arr;
	}
}
