/*
 * One file in a report listing, given by its path and its size in bytes; Jackson reads it as
 * FileEntryImpl.
 */
package com.dorsavia.agent.br;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.agent.br.spi.FileEntryImpl;

@JsonDeserialize(as=FileEntryImpl.class)
public interface FileEntry
{
	public String getPath();
	public long getSize();
}
