/*
 * Serializes double arrays as an int length followed by each element, written through IO, with
 * length -1 standing for a null array; deserialize reads that same layout back.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

class DoubleArraySerializer implements Serializer<double[]> {

	public DoubleArraySerializer() {
	}

	@Override
	public void serialize(double arr[], OutputStream out) throws IOException {
		if (arr == null)
			IO.writeInt(out, -1);
		else {
			IO.writeInt(out, arr.length);
			for (int i = 0; i < arr.length; i++)
				IO.writeDouble(out, arr[i]);
		}
	}

	@Override
	public double[] deserialize(InputStream in) throws IOException {
		int len = IO.readInt(in);
		// Lengths below -1 are rejected as corrupt; a length of 0 yields an empty array, not null.
		if (len < -1)
			throw new StreamCorruptedException("Negative array length!");
		else if (len == -1)
			return null;
		double arr[] = new double[len];
		for (int i = 0; i < arr.length; i++)
			arr[i] = IO.readDouble(in);
		return arr;
	}
}
