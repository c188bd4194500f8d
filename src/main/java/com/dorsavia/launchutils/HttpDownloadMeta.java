/*
 * Answers metadata lookups from an HTTP connection's response headers, taking the file name from
 * content-disposition.
 */
package com.dorsavia.launchutils;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDownloadMeta implements DownloadMeta
{
	private final HttpURLConnection con;

	public HttpDownloadMeta(HttpURLConnection con)
	{
		this.con = con;
	}

	@Override
	public String get(Key key)
	{
		// ERROR and any unmatched key return null.
		switch(key)
		{
			case TOOL_VERSION:
			case TOOL_NAME:
			case SHA1:
				return con.getHeaderField(key.getHttpHeader());
			case FILE_NAME:
				return extractFileName(con);
		}
		return null;
	}
	
	private static final Pattern FILENAME = Pattern.compile("attachment;\\s*filename=\"(.*)\"");
	
	private static String extractFileName(URLConnection con) 
	{
		String field = con.getHeaderField("content-disposition");
		if (field != null)
		{
			Matcher matcher = FILENAME.matcher(field);
			if (matcher.matches())
			{
				// Backslashes become slashes and everything up to the last slash is dropped, so
				// "a\b/c.jar" yields "c.jar".
				return matcher.group(1).replace('\\','/').replaceAll(".*/", "");
			}
		}
		return null;
	}
}
