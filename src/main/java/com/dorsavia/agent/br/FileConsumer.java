/*
 * Sink for the files of a bug report, each keyed by its path inside the report. The String and
 * File overloads both pass data on to the InputStream overload, which discards it by default, so
 * implementations override it to keep the data. addToStream throws unless overridden.
 */
package com.dorsavia.agent.br;

import com.dorsavia.fmk2.util.ThrowingConsumer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public interface FileConsumer 
{
	default void accept(String path, String data) throws Exception
	{
		// Text is encoded as UTF-8 before it reaches the stream overload.
		accept(path,new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}
	default void accept(String path, InputStream file) throws Exception
	{	
	}

	default void accept(String path, File file) throws Exception
	{
		// Try-with-resources closes the file once the stream overload returns, so that overload
		// must finish reading before it returns.
		try(InputStream is = Files.newInputStream(file.toPath()))
		{
			accept(path, is);
		}
	}
	
	default void addToStream(String path, ThrowingConsumer<OutputStream> out) throws IOException
	{
		throw new IllegalStateException("addToStream not implemented");
	}
}
