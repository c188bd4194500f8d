/*
 * Gives a heap dump listing a named field, list; the no-argument constructor leaves it null.
 */
package com.dorsavia.agent.heap;

import java.util.Collection;

public class GetHeapDumpsResult {
	public Collection<HeapDumpInfo> list;

	public GetHeapDumpsResult() {
	}

	public GetHeapDumpsResult(Collection<HeapDumpInfo> list) {
		this.list = list;
	}
}
