/*
 * Query naming the process and run whose profiles are listed; AsyncProfiler.getFSProfiles reads
 * the public processId and runId fields directly instead of the getters.
 */
package com.dorsavia.psrv.profiler;

public class GetProfiles implements ProfileId {

	public String processType;
	public String processId;
	public int runId;

	public GetProfiles() {
	}

	public GetProfiles(String processType, String processId, int runId) {
		this.processType = processType;
		this.processId = processId;
		this.runId = runId;
	}

	@Override
	public String getProcessType() {
		return processType;
	}

	@Override
	public String getProcessId() {
		return processId;
	}

	@Override
	public int getRunId() {
		return runId;
	}

	/**
	 * A listing query has no output or profile type, so this returns null, as does getProfileType.
	 */
	@Override
	public String getOutputType() {
		return null;
	}

	@Override
	public String getProfileType() {
		return null;
	}
}
