/*
 * Output stream that accepts no bytes: each single-byte write throws ClosedStreamException.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.OutputStream;

public final class ClosedOutputStream extends OutputStream {

	public final static ClosedOutputStream INSTANCE = new ClosedOutputStream("");
	private final String name;

	public ClosedOutputStream(String name) {
		this.name = name;
	}

	@Override
	public void write(int b) throws IOException {
		// A null name gives the generic "Not connected" message; INSTANCE passes an empty name, so
		// it takes the named branch.
		if (name != null)
			throw ClosedStreamException.fromConnectionName(name);
		else
			throw new ClosedStreamException("Not connected");
	}

}
