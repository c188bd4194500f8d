/*
 * Implements FileSlice over a single Config and reads each value through the FS.FileSlice keys. It
 * serves both the Config built by FileSliceUtil and the one from CfgGetFileRequest.createResponse.
 */
package com.dorsavia.soa.fileslice.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.fileslice.FS;
import com.dorsavia.soa.fileslice.FileSlice;

import java.util.Map;

public class CfgFileSlice implements FileSlice{
	private final Config cfg;

	public CfgFileSlice(Config cfg) {
		this.cfg = cfg;
	}
	public String getData() {
		return FS.FileSlice.DATA.get(cfg);
	}

	public String getFileName() {
		return FS.FileSlice.FILE_NAME.get(cfg);
	}

	public String getStatus() {
		return FS.FileSlice.STATUS.get(cfg);
	}

	public long getFileSize() {
		return FS.FileSlice.FILE_SIZE.getLng(cfg);
	}

	public long getStartOffset(){
		return FS.FileSlice.START_OFFSET.getLng(cfg);
	}

	public long getStopOffset(){
		return FS.FileSlice.STOP_OFFSET.getLng(cfg);
	}

	public long getTimestamp() {
		return FS.FileSlice.TIMESTAMP.getLng(cfg);
	}

	public int getRunId() {
		return FS.FileSlice.RUN_ID.getInt(cfg);
	}

	public Map<String, String> toStringMap() {
		return cfg.toStringMap();
	}

	/**
	 * Hands out cfg.clone() instead of the wrapped instance, which the getters and toStringMap
	 * keep reading.
	 */
	public Config toConfig(){
		return cfg.clone();
	}
}
