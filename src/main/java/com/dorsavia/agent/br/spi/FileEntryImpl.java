/*
 * Plain holder of a file path and its byte size; the no-argument constructor leaves path null and
 * size 0.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.FileEntry;

public class FileEntryImpl implements FileEntry
{
	private String path;
	private long size;

	public FileEntryImpl() {
	}

	public FileEntryImpl(String path, long size) {
		this.path = path;
		this.size = size;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public long getSize() {
		return size;
	}
}
