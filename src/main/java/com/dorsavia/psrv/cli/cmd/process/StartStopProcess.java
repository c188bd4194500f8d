/*
 * Sends one start or stop request for a set of processes and fails if the server reports any
 * per-process error. The ids come from the arguments, or from the single keyword "all". When no id
 * is given, they come from the parent command's selection options, resolved through
 * SearchTools.listProcesses. The request's options are derived from StartStopProcesses and parsed
 * back into it.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.api.StartStopProcesses;
import com.dorsavia.psrv.api.StartStopResult;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.util.StringUtils;

import java.util.stream.Collectors;

@ServerSafe
public class StartStopProcess extends Command {

	/**
	 * Fixed at construction, it picks both the command name ("start" or "stop") and the action
	 * sent to the server.
	 */
	private final boolean start;
	
	public StartStopProcess(boolean start) {
		super(start ? "start" : "stop", false);
		setHelp(StringUtils.capitalize(getName()) + " a process by ID (use 'all' to " + getName() + " all processes)");
		this.start = start;
		
		OptionHelper.addOptions(this, StartStopProcesses.class);
		addOption("--json", new BoolOption("json").setHelp("Print operation status in JSON"));
	}
	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = PsrvClient.get(this);
		SimpleClient clt = client.newHttpClient();
		
		StartStopProcesses req = OptionHelper.parse(context, StartStopProcesses.class);
		req.action = start ? StartStopProcesses.Action.START : StartStopProcesses.Action.STOP;
		
		// "all" must stand alone: "all p1" is rejected, while "all" by itself sets req.all and
		// leaves the id list as given.
		if (req.processIds.contains("all")) {
			if (req.processIds.size() > 1) 
				throw new InvalidUsageException(this, "If 'all' is used, there must be no other argument");
			
			req.all = true;
			
		} else if (req.processIds.isEmpty()) {
			// With no ids, the parent context is used as a selection. An empty selection is
			// refused instead of acting on nothing.
			SelectionContext sel = (SelectionContext) context.getParent();
			if (sel.getOptions().isEmpty())
				throw new RuntimeException("No process specified");
			
			req.processIds = SearchTools.listProcesses(client, sel.getPredicate(client)).keySet();
		}
		
		StartStopResult res = clt.postJSON("/api/env/process/startStop", req, StartStopResult.class);
		// The server counts the errors. The message lists only the entries whose success flag is
		// false, one per line as "id => error".
		if (res.errorCount > 0) {
			throw new RuntimeException("Could not " + getName() + " " + res.errorCount + " processes among " + res.ids.size() + ": \n" +
					res.ids.values().stream().filter(s -> !s.success)
						   .map(s -> s.id + " => " + s.error)
						   .collect(Collectors.joining("\n")));
		}
		
		// JSON status is printed only when every process succeeded, since any error has already
		// thrown above.
		if (context.getBool("json"))
			printJSON(res);
	}
}
