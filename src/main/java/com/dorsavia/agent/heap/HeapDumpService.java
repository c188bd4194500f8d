/*
 * Asynchronous operations on the heap dumps of one process run: create one, list them, or delete
 * one by path, each returning a Promise.
 */
package com.dorsavia.agent.heap;

import com.dorsavia.fmk2.util.Promise;

import java.util.Collection;

public interface HeapDumpService {
	Promise<HeapDumpInfo> generateHeapDump(String processId, int runId);

	Promise<Collection<HeapDumpInfo>> getHeapDumpInfo(String processId, int runId);

	Promise<Boolean> deleteHeapDump(String processId, int runId, String path);
}
