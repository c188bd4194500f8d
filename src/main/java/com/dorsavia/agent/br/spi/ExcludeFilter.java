/*
 * Wraps another consumer and forwards a file only when the predicate accepts its path; rejected
 * files are dropped silently. The String and File overloads reach this filter through the
 * interface's defaults, which call the stream overload.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.fmk2.util.ThrowingConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

public class ExcludeFilter implements FileConsumer
{
	private final FileConsumer out;
	private final Predicate<String> keep; 
	
	public ExcludeFilter(FileConsumer out, Predicate<String> keep)
	{
		this.out = out;
		this.keep = keep;
	}
	@Override
	public void accept(String path, InputStream file) throws Exception
	{
		if (keep.test(path)) 
		{
			out.accept(path,file);
		}		
	}

	@Override
	public void addToStream(String path, ThrowingConsumer<OutputStream> outConsumer) throws IOException 
	{
		// For a rejected path outConsumer never runs, so no data is produced for it.
		if (keep.test(path)) 
		{
			out.addToStream(path, outConsumer);
		}		
	}

}
