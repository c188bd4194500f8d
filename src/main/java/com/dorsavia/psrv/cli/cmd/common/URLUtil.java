/*
 * Builds request URLs by adding command-line options as query parameters.
 */
package com.dorsavia.psrv.cli.cmd.common;

import com.dorsavia.psrv.cli.tool.ParseContext;

public class URLUtil
{
	public static String appendUrl(String url, ParseContext ctx, String option) 
	{
		return appendUrl(url, ctx, option, null);
	}

	/**
	 * Always prefixes "&", so the url must already hold a query; if getOption yields 10 for
	 * "limit", "/x?a=1" becomes "/x?a=1&limit=10", with the value unencoded.
	 */
	public static String appendUrl(String url, ParseContext ctx, String option, Object def) 
	{
		Object value = ctx.getOption(option, def);
		if (value != null) {
			url += "&" + option + "=" + value;
		}
		return url;
	}
}
