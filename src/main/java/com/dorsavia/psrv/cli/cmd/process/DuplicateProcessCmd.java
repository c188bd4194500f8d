/*
 * Asks the server to duplicate one process: options are parsed into a DuplicateProcess request and
 * posted to the base URL, id and duplicate, and the reply is printed whole as JSON or as its id
 * entry alone.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.api.DuplicateProcess;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

import java.util.Map;

@ServerSafe
public class DuplicateProcessCmd extends AbstractProcessCommand {
	public DuplicateProcessCmd() {
		super("duplicate", false);
		setHelp("Duplicate (aka. clone) a process");
		OptionHelper.addOptions(this, DuplicateProcess.class);
		addOption("--json", new BoolOption("json").setHelp("Print operation status in JSON"));
	}


	@SuppressWarnings({ "unchecked" })
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		DuplicateProcess req = OptionHelper.parse(context, DuplicateProcess.class);
		Map<String, Object> process = (Map<String, Object>) clt.post(baseUrl + "/" + id + "/" + "duplicate", req);
		// Without the --json flag only the reply's id entry is printed.
		if (context.getBool("json")) {
			printJSON(process);
		} else {
			println(process.get("id"));
		}
	}
}
