/*
 * Builds a MergeProcesses request from command-line options and posts it to
 * /api/env/mergeProcesses. OptionHelper registers options from that class in the constructor and
 * reads them back into an instance at execution, so both steps follow the same class.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.api.MergeProcesses;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

@ServerSafe
public class MergeProcessesCmd extends Command {

	public MergeProcessesCmd() {
		super("merge", false);
		OptionHelper.addOptions(this, MergeProcesses.class);
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		MergeProcesses req = OptionHelper.parse(context, MergeProcesses.class);
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		clt.post("/api/env/mergeProcesses", req);
	}

}
