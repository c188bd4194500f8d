/*
 * Mutable listing of report files that grows as a dry run reports each file; its list methods are
 * synchronized. Paths are deduplicated, so a file reported twice is listed once, with the first
 * size seen.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.FileEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BugReportContentsImpl implements BugReportContents
{
	private List<FileEntry> files = new ArrayList<>();
	/**
	 * Holds the paths added through addEntry; setFiles does not update it, so later adds are
	 * checked only against those paths.
	 */
	private HashSet<String> addedPaths = new HashSet<>();
	private long maxSize;
	
	@Override
	public long getMaximumUncompressedSize() 
	{
		return maxSize;
	}

	/**
	 * Returns the live list, not a copy, so callers see entries added later.
	 */
	@Override
	public synchronized List<FileEntry> getFiles() 
	{
		return files;
	}

	@Override
	public void setMaximumUncompressedSize(long bytes) 
	{
		this.maxSize = bytes;	
	}

	public synchronized void setFiles(List<FileEntry> files) 
	{
		this.files = files;
	}
	
	public synchronized void addEntry(String path, long size)
	{
		if(addedPaths.add(path))
			files.add(new FileEntryImpl(path,size));
	}

	/**
	 * Copies another listing under a path prefix: prefix "node1/" and entry "logs/a.log" give
	 * "node1/logs/a.log". Prefixed paths already present are skipped.
	 */
	public synchronized void merge(String prefix, BugReportContents c)
	{
		for(FileEntry file:c.getFiles())
		{
			addEntry(prefix + file.getPath(), file.getSize());
		}
	}
}
