/*
 * Read-only view of one slice response: the text read, the offsets it spans, the file size,
 * status, timestamp and run id.
 */
package com.dorsavia.soa.fileslice;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Map;

public interface FileSlice {
	public String getData();

	public String getFileName();

	public String getStatus();

	public long getFileSize();

	public long getStartOffset();

	public long getStopOffset();

	public long getTimestamp();

	public int getRunId();

	public Map<String, String> toStringMap();

	public Config toConfig();
}
