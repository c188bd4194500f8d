package com.dorsavia.agent.heap;

/**
 * One heap dump file; path is the file name inside the run's dump directory.
 */
public class HeapDumpInfo {
	public String type;
	public String processId;
	public int runId;
	public String path;
	public long size;
	public long date;
}
