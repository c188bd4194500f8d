/*
 * Base for user "json" commands. It takes JSON text from a file or from the inline argument and
 * posts it to the URL a subclass supplies, optionally with reset=true. The server's reply is then
 * printed as JSON.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.IOException;
import java.util.Map;

/**
 * Abstract class for user 'json' commands
 */
public abstract class AbstractUserSetJSON extends Command {
	/**
	 * Endpoint passed in by the subclass; getUrl appends the reset query parameter to it when
	 * asked.
	 */
	protected final String url;

	/**
	 * Default constructor
	 *
	 * @param url the endpoint receiving the users JSON
	 */
	public AbstractUserSetJSON(String url) {
		super("json", false);
		this.url = url;
		addArgument("json").setOptional(true);
		addOption(new SimpleOption("file").setHelp("Read data from a file"));
		addOption(new BoolOption("reset").setHelp("Reset user list to the one present in request (delete other users)"));
		setHelp("Reset one or several users with some JSON content");
	}

	/**
	 * With reset true and url "/api/env/setUsers" this returns "/api/env/setUsers?reset=true".
	 * Otherwise it returns the url unchanged.
	 */
	private String getUrl(boolean reset) {
		return (reset) ? this.url + "?reset=true" : this.url;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String json = getJSON(context);
		boolean reset = context.getBool("reset", false);
		Map<String, Object> result = (Map<String, Object>) clt.post(getUrl(reset), json);
		printJSON(result);
	}

	/**
	 * The -file option takes precedence. When it is given, the content loaded through
	 * CLISandBoxedFiles is used and the json argument is ignored; otherwise the inline argument is
	 * used after trimming.
	 */
	protected String getJSON(ParseContext context) throws IOException {
		String file = (String) context.getOption("file");
		if (file != null) {
			return new String(CLISandBoxedFiles.load(this, file));
		}
		return context.getArgument("json").trim();
	}
}
