/*
 * Implements GetFileSlice over a Config and reads and writes its values through the
 * FS.GetFileRequest keys. The Config can be passed in directly or built from alternating key and
 * value arguments.
 */
package com.dorsavia.soa.fileslice.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.fileslice.FS;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;

import java.util.Map;

public class CfgGetFileRequest implements GetFileSlice {
	private final Config cfg;

	public CfgGetFileRequest(Config cfg) {
		this.cfg = cfg;
	}

	public CfgGetFileRequest(Object...pairs) {
		this(Configs.create(pairs));
	}

	/**
	 * The response starts as a clone of the request. Keys the two share, such as fileName and
	 * runId, are therefore already in the FileSlice before the pairs are filled in.
	 */
	public FileSlice createResponse(Object...pairs) {
		return new CfgFileSlice(Configs.fill(cfg.clone(), pairs));
	}

	public Map<String, String> toStringMap() {
		return cfg.toStringMap();
	}

	public String getFileName() {
		return FS.GetFileRequest.FILE_NAME.get(cfg);
	}

	public String getProcessId() {
		return FS.GetFileRequest.PROCESS_ID.get(cfg);
	}

	public int getRunId() {
		return FS.GetFileRequest.RUN_ID.getInt(cfg);
	}

	public long getLastModified() {
		return FS.GetFileRequest.TIMESTAMP.get(cfg);
	}

	public String getMode() {
		return FS.GetFileRequest.MODE.get(cfg);
	}

	public long getOffset() {
		return FS.GetFileRequest.OFFSET.getLng(cfg);
	}

	public long getMaxSize() {
		// The size is stored as an int property and widened to long.
		return FS.GetFileRequest.MAX_SIZE.get(cfg).intValue();
	}

	public long getStartPosition() {
		return FS.GetFileRequest.START_POSITION.get(cfg);
	}

	public String toXML() {
		return cfg.toXML("GetFileSlice");
	}

	public void setRunId(int id) {
		FS.GetFileRequest.RUN_ID.set(cfg, id);
	}

	@Override
	public String getProcessType(){
		return FS.GetFileRequest.PROCESS_TYPE.get(cfg);
	}
}
