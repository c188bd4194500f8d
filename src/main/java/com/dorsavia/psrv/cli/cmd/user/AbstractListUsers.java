/*
 * Base for user "list" commands, where each subclass supplies the endpoint URL. With --json it
 * prints the server's JSON, requesting a list or a map through the format query parameter. Without
 * --json it prints only the sorted keys of the map form, one per line.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.Map;

/**
 * Abstract class for user 'list' commands
 */
public abstract class AbstractListUsers extends Command {
	private final String url;

	/**
	 * Default constructor
	 *
	 * @param url the users endpoint
	 */
	public AbstractListUsers(String url) {
		super("list", false);
		this.url = url;
		addOption("--json", new BoolOption("json").setHelp("Display result as json"));
		addOption("--map", new BoolOption("map").setHelp(
				"Return users as a Map instead of a List (when --json is used). Warning: does not allow to import users from this data format."));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		boolean printAsJson = context.getBool("json", false);
		boolean asMap = context.getBool("map", false);

		// Both flags are read first and then removed from the context's options map, so later
		// readers of getOptions() no longer see them.
		context.getOptions().remove("json");
		context.getOptions().remove("map");
		if (printAsJson) {
			String format = asMap ? "map" : "list";
			printJSON(clt.getJSON(url + "?format=" + format, Object.class));
		} else {
			// Without --json the --map flag has no effect, because the map format is always
			// requested here. Its keys are sorted before printing, so entries keyed "bob" and
			// "alice" print as alice, then bob.
			clt.getJSON(url + "?format=map", Map.class).keySet().stream().sorted().forEach(this::println);
		}
	}
}
