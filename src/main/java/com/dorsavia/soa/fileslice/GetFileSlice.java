/*
 * Describes a request for a slice of a process's file: which file and run, the mode, offset, size
 * limit and start position, and the last modification time the caller already has. The nested
 * constants name the accepted modes, the process types and the standard stream file names.
 */
package com.dorsavia.soa.fileslice;

import java.util.Map;

public interface GetFileSlice {
	public String getFileName();

	public String getProcessType();

	public String getProcessId();

	public int getRunId();

	public long getLastModified();

	public String getMode();

	public long getOffset();

	public long getMaxSize();

	public long getStartPosition();

	public String toXML();

	public void setRunId(int runId);

	public FileSlice createResponse(Object...args);

	public Map<String, String> toStringMap();

	public interface ProcessType {
		public static final String AGENT = "AGENT";
		public static final String PROCESS = "PROCESS";
		public static final String PSRV = "PSRV";
		public static final String CLIENT = "CLIENT";
	}

	public interface Mode {
		public static final String TAIL = "tail";
		public static final String HEAD = "head";
	}

	public interface FileName {
		public static final String STDOUT = "STDOUT";
		public static final String STDERR = "STDERR";
	}
}
