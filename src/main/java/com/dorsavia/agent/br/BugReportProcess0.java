package com.dorsavia.agent.br;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.List;

interface BugReportProcess0 
{
	public String getProcessType();
	public String getProcessId();
	
	public List<Integer> getRunIds();

	@JsonProperty("threadDump")
	public boolean generateThreadDump();
	@JsonProperty("processLogs")
	public boolean includeLogs();
	@JsonProperty("processConfigs")
	public boolean includeConfig();
	@JsonProperty("includeHeapDumps")
	public boolean includeHeapDumps();
	
	public IncludeFiles getIncludedFiles();
	
	public Config asConfig();

	public void setRunIds(int... runId);
}
