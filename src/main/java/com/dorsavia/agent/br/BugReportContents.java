/*
 * Describes what a bug report would hold: its files, each with a path and size, plus a cap on
 * uncompressed size. Jackson reads it as BugReportContentsImpl and skips unknown properties.
 */
package com.dorsavia.agent.br;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.agent.br.spi.BugReportContentsImpl;

import java.util.List;

/**
 * allowGetters lets getter-only values such as the estimated size be written to JSON and ignored
 * when read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true,allowGetters = true)
@JsonDeserialize(as = BugReportContentsImpl.class)
public interface BugReportContents
{
	/**
	 * Adds up every entry's size, so an empty list gives 0; entries of 100 and 250 bytes give 350.
	 */
	public default long getEstimatedSize()
	{
		return getFiles().stream().mapToLong(FileEntry::getSize).reduce(0L, Long::sum);
	}	
	
	public long getMaximumUncompressedSize();
	public List<FileEntry> getFiles();
	
	public void setMaximumUncompressedSize(long max);
}
