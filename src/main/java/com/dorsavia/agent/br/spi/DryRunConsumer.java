/*
 * Measures a report without storing it: each file handed in is sized and recorded in a
 * BugReportContentsImpl, and the data is dropped. Entries are deduplicated by path, so only the
 * first size seen for a path is kept. getContents returns the listing itself, so it keeps growing
 * if more files arrive.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.file.CountingOutputStream;
import com.dorsavia.fmk2.util.file.NullOutputStream;
import com.dorsavia.launchutils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class DryRunConsumer implements FileConsumer
{
	private final BugReportContentsImpl contents = new BugReportContentsImpl();

	@Override
	public void addToStream(String path, ThrowingConsumer<OutputStream> out) 
	{
		// The writer's output is counted and thrown away; the byte count becomes the entry size.
		CountingOutputStream o = new CountingOutputStream(new NullOutputStream());
		out.accept(o);		
		contents.addEntry(path, o.getCount());
	}
	

	@Override
	public void accept(String path, File file)
	{
		// Uses the file's length on disk without opening it.
		contents.addEntry(path, file.length());
	}
	
	@Override
	public void accept(String path, String data) 
	{
		// Records data.length(), a count of UTF-16 chars; for non-ASCII text this differs from the
		// UTF-8 byte count, as "é" counts 1 here but encodes as 2 bytes.
		contents.addEntry(path, data.length());
	}
	
    @Override
	public void accept(String path, InputStream file) throws Exception
    {
		CountingOutputStream out = new CountingOutputStream(new NullOutputStream());
		// Reads the whole stream just to count its bytes, so the stream is used up afterwards.
		Utils.pipe(file, out,false);
		contents.addEntry(path, out.getCount());
    }
    
	public BugReportContents getContents()
	{
		return contents;
	}
}
