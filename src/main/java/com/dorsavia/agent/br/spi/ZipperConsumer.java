/*
 * Writes each report file as an entry in a Zipper and locks on the given monitor around every
 * write. Concurrent producers therefore never interleave entries. The monitor must not be null;
 * the zip is not checked.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.file.Zipper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class ZipperConsumer implements FileConsumer
{
	private final Object monitor;
	private final Zipper zip;
	
	public ZipperConsumer(Object monitor, Zipper zip)
	{
		this.monitor = Objects.requireNonNull(monitor);
		this.zip = zip;
	}
	
	@Override
	public void accept(String path, InputStream file) throws Exception
	{
		synchronized (monitor)
		{
			zip.addBytes(path, file);
		}		
	}

	@Override
	public void addToStream(String path, ThrowingConsumer<OutputStream> out) throws IOException 
	{
		synchronized (monitor)
		{
			zip.addToStream(path, out);
		}		
	}

}
