/*
 * Fetches a URL into a local file over HTTP and returns metadata read from that connection's
 * headers. It rejects status codes of 300 or more with a RuntimeException. The output file is
 * opened, and so created or truncated, before the connection is made.
 */
package com.dorsavia.launchutils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownload implements DownloadSource
{
	@Override
	public DownloadMeta download(URL url,File localJar) throws IOException
	{	
		HttpDownloadMeta meta;
		try(OutputStream out = new BufferedOutputStream(new FileOutputStream(localJar)))
		{
			URLConnection con = url.openConnection();

			meta = new HttpDownloadMeta((HttpURLConnection) con);
			
			checkStatus((HttpURLConnection)con);
			
			InputStream in = con.getInputStream();
			Utils.pipe(in, out, true);
		}
		return meta;
	}

	/**
	 * Reads the error stream body, if there is one, as the message, otherwise "Unknown error",
	 * then throws for any code of 300 or more.
	 */
	private void checkStatus(HttpURLConnection con) throws IOException
	{
		int responseCode = con.getResponseCode();
		InputStream err = con.getErrorStream();
		String error = "Unknown error";
		if (err != null)
		{
			byte[] bytes = Utils.readFully(err);
			error = new String(bytes);
		}
		if (responseCode >= 300)
			throw new RuntimeException("HTTP error "+responseCode+": "+error);
	}
}
