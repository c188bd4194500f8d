/*
 * Describes what a bug report gathers from one process: its type and id, run ids, flags for thread
 * dumps, logs, configs and heap dumps, and extra files. Deserialization builds a
 * BugReportProcessImpl, whose getters all read one Config.
 */
package com.dorsavia.agent.br;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.agent.br.spi.BugReportProcessImpl;
import com.dorsavia.fmk2.util.cfg.Config;

import java.util.List;

/**
 * Both directions go through a Config, so the JSON form is exactly that Config's keys.
 */
@JsonDeserialize(as=BugReportProcessImpl.class,using =BugReportProcessDeserializer.class )
@JsonSerialize(using =BugReportProcessSerializer.class)
public interface BugReportProcess
{
	public String getProcessType();
	public String getProcessId();
	
	/**
	 * The implementation parses these from strings kept in the Config, in the order stored.
	 */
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
