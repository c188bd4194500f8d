/*
 * Implements the heap dump service by forwarding each call as a named JSON query over a remote
 * agent session. Every request carries the process type given at construction plus the process and
 * run ids. The constructor rejects a null session, so the methods never check it. Its message
 * depends on the process type: only the exact value "process" gets the agent message, and any
 * other type gets the GUI launcher message. Results come back as promises, and the dump list is
 * unwrapped from its result object.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.agent.heap.GetHeapDumpsResult;
import com.dorsavia.agent.heap.HeapDumpInfo;
import com.dorsavia.agent.heap.HeapDumpService;
import com.dorsavia.fmk2.util.Promise;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HeapDumpServiceGuiOrAgent implements HeapDumpService {
	private final RemoteAgent session;
	private final String processType;
	
	public HeapDumpServiceGuiOrAgent(RemoteAgent session, String processType) {
		if(session==null) {
			if(processType.equals("process")) {
				throw new IllegalArgumentException("Agent not connected / " +
						"Process not run yet");
			} else {
				throw new IllegalArgumentException("GUI launcher not connected"); 
			}
		}
		this.session = session;
		this.processType = processType;
	}

	@Override
	public Promise<HeapDumpInfo> generateHeapDump(String processId, int runId) {
		Map<String,String> req = prepareRequest(processId, runId);
		return session.jsonQuery("genHeapDump", req, HeapDumpInfo.class);
	}

	@Override
	public Promise<Collection<HeapDumpInfo>> getHeapDumpInfo(String processId,
			int runId) {
		Map<String,String> req = prepareRequest(processId, runId);
		return session.jsonQuery("getHeapDumps", req, 
				GetHeapDumpsResult.class).thenApply(r->r.list);
	}
	
	@Override
	public Promise<Boolean> deleteHeapDump(String processId, int runId,
			String path) {
		Map<String,String> req = prepareRequest(processId, runId);
		req.put("path", path);
		return session.jsonQuery("deleteHeapDump", req, Boolean.class);
	}

	@NotNull
	private Map<String, String> prepareRequest(String processId, int runId) {
		Map<String,String> req = new HashMap<>();
		req.put("processType", processType);
		req.put("processId", processId);
		// The run id is stored as its decimal string, e.g. 7 becomes "7", because the request map
		// holds only strings.
		req.put("runId", runId+"");
		return req;
	}
}
