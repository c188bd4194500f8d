/*
 * Wraps another consumer and masks secrets before passing files on. Only files whose path ends in
 * config.xml or settings.xml, in any letter case, are changed; all others pass through untouched.
 * Each matching file is read fully into memory so its text can be rewritten.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class HidePasswordsFilter implements FileConsumer
{
	private final FileConsumer out;
	
	public HidePasswordsFilter(FileConsumer out)
	{
		this.out = out;
	}
	
	@Override
	public void accept(String path, InputStream file) throws Exception
	{
		if(isConfigFile(path)) 
		{
			// Decodes as UTF-8 here and encodes again as UTF-8 for the wrapped consumer.
			String data = new String(Files.readFully(file),StandardCharsets.UTF_8);
			data = hidePass(data);
			out.accept(path, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		}
		else
			out.accept(path, file);
	}

	public boolean isConfigFile(String path) 
	{
		String lower = path.toLowerCase();
		return lower.endsWith("config.xml") || lower.endsWith("settings.xml");
	}
	
	@Override
	public void addToStream(String path, ThrowingConsumer<OutputStream> outConsumer) throws IOException 
	{
		if(isConfigFile(path))
		{	
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			outConsumer.accept(bout);
			// Unlike accept, this path decodes and encodes with the platform default charset.
			String data = hidePass(bout.toString());
			out.addToStream(path, (o) -> o.write(data.getBytes()));
		}
		else
			out.addToStream(path, outConsumer);
	}

	/**
	 * Masks a quoted password value and keeps the name and quotes: password="abc" becomes
	 * password="***". The lazy .*? stops at the first quote of either kind, and DOTALL lets a
	 * value span lines.
	 */
	private static final Pattern PWD = Pattern.compile("(password=)(['\"])(.*?)(['\"])",Pattern.DOTALL|Pattern.MULTILINE);
	/**
	 * Masks any quoted value that starts with {RSA}, whatever the attribute name: key='{RSA}xyz'
	 * becomes key='***'.
	 */
	private static final Pattern RSA_VALUE = Pattern.compile("(=)(['\"])(\\{RSA}.*?)(['\"])",Pattern.DOTALL|Pattern.MULTILINE);
	
	private static String hidePass(String text)
	{
		// The password pattern runs first, then the RSA pattern runs on its output.
		text = PWD.matcher(text).replaceAll("$1$2***$4");
		text = RSA_VALUE.matcher(text).replaceAll("$1$2***$4");
		return text;
	}
}
