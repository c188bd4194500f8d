/*
 * A bug report request stored entirely in a Config. Every getter reads a key defined under
 * U.BugReport, and every setter writes back into the same Config. asConfig therefore exposes the
 * full state. The custom serializer and deserializer make the JSON form exactly that Config.
 */
package com.dorsavia.agent.br.spi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportProcessDeserializer;
import com.dorsavia.agent.br.BugReportProcessSerializer;
import com.dorsavia.agent.br.IncludeFiles;
import com.dorsavia.agent.utils.U;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@JsonDeserialize(using =BugReportProcessDeserializer.class )
@JsonSerialize(using =BugReportProcessSerializer.class)
public class BugReportProcessImpl implements BugReportProcess 
{
	private Config cfg;

	public BugReportProcessImpl()
	{
		this(Configs.create());
	}
	/**
	 * Sets only the process type and id; every other setting is left unset in the new Config.
	 */
	public BugReportProcessImpl(String processType, String processId)
	{
		this(Configs.create(U.BugReport.PROCESS_TYPE,processType,U.BugReport.PROCESS_ID,processId));
	}
	
	/**
	 * Keeps the given Config without copying, so changes made through either reference are shared.
	 */
	public BugReportProcessImpl(Config cfg)
	{
		this.cfg = cfg;
	}
	
	@Override
	public String getProcessType() 
	{
		return U.BugReport.PROCESS_TYPE.get(cfg);
	}

	@Override
	public String getProcessId() 
	{
		return U.BugReport.PROCESS_ID.get(cfg);
	}

	@Override
	public List<Integer> getRunIds()
	{
		// Run ids are stored as strings and parsed here; an entry that is not a number makes
		// Integer.parseInt throw NumberFormatException.
		return U.BugReport.RUN_IDS.getList(cfg).stream().map(Integer::parseInt).collect(Collectors.toList());
	}

	@Override
	public boolean generateThreadDump() 
	{
		return U.BugReport.THREAD_DUMP.getBool(cfg);
	}

	@Override
	public boolean includeLogs() 
	{
		return U.BugReport.PROCESS_LOGS.getBool(cfg);
	}

	@Override
	public boolean includeConfig() 
	{
		return U.BugReport.PROCESS_CONFIGS.getBool(cfg);
	}

	@Override
	public boolean includeHeapDumps() 
	{
		return U.BugReport.INCLUDE_HEAP_DUMPS.getBool(cfg);
	}


	@Override
	public IncludeFiles getIncludedFiles() 
	{
		return U.BugReport.INCLUDED_FILES.get(cfg);
	}
	
	@Override
	public Config asConfig() 
	{
		return cfg;
	}
	
	
	@Override
	public void setRunIds(int... runId) 
	{
		// Replaces any stored ids with their decimal strings: setRunIds(3, 7) stores "3" and "7".
		U.BugReport.RUN_IDS.set(cfg, IntStream.of(runId).mapToObj(Integer::toString).toArray(String[]::new));
	}
	/**
	 * Appends to the stored comma-separated string. With nothing stored, 5 becomes "5"; with "3,7"
	 * stored, it becomes "3,7,5". Duplicates are not checked.
	 */
	public void addRunId(Integer runId) 
	{
		String ids = U.BugReport.RUN_IDS.getString(cfg);
		U.BugReport.RUN_IDS.set(cfg, ids == null || ids.isEmpty() ? String.valueOf(runId) : ids+","+runId);
	}
}
