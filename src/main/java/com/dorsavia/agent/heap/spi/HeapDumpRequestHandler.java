/*
 * Turns string request maps into calls on a HeapDumpServiceInProcess, built fresh for each request
 * from processType and the directory the subclass chooses. runId goes through Integer.parseInt, so
 * a missing or non-numeric value throws NumberFormatException before any promise is created.
 */
package com.dorsavia.agent.heap.spi;

import com.dorsavia.agent.heap.GetHeapDumpsResult;
import com.dorsavia.fmk2.util.Promise;

import java.nio.file.Path;
import java.util.Map;

/**
 * Serves the listing and deletion of heap dumps; request keys processType, processId, runId, path.
 */
public abstract class HeapDumpRequestHandler {

	protected abstract Path getOutputDir(String processType, String processId);

	private HeapDumpServiceInProcess service(Map<String, String> req) {
		String type = req.get("processType");
		return new HeapDumpServiceInProcess(type, getOutputDir(type, req.get("processId")).toFile());
	}

	public Promise<GetHeapDumpsResult> get(Map<String, String> req) {
		return service(req).getHeapDumpInfo(req.get("processId"), Integer.parseInt(req.get("runId")))
				.thenApply(GetHeapDumpsResult::new);
	}

	public Promise<Boolean> delete(Map<String, String> req) {
		return service(req).deleteHeapDump(req.get("processId"), Integer.parseInt(req.get("runId")), req.get("path"));
	}
}
