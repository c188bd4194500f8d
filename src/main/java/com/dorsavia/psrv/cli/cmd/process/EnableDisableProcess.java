/*
 * Enables or disables processes depending on the command name: explicit ids in the request go out
 * as one bulk setProcessesEnabled post, with 'all' setting the all flag, and with no ids the
 * parent's per-id path runs, posting to the process URL followed by the name.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.api.EnableDisableProcesses;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.util.StringUtils;

@ServerSafe
public class EnableDisableProcess extends AbstractProcessCommand {
	/**
	 * The action string becomes both the command name and the help text, and selfExecute compares
	 * the name with enable, so any other name sets enabled to false.
	 */
	public EnableDisableProcess(String action) {
		super(action, false);
		setHelp(	StringUtils.capitalize(action) + " one or several processes.\n" +
					"\n" + 
					"Possible syntax:\n" + 
					"   process -id XXX " + action + "\n" + 
					"   process " + action + " XXX YYY ZZZ\n" + 
					"   process " + action + " all\n" + 
					"   process " + action + " all -except XXX -except YYY");	
		OptionHelper.addOptions(this, EnableDisableProcesses.class);
		addOption(new ListOption("except").setHelp("When 'all' is used, specifies processes that should be excluded from the operation"));
	}


	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext ctx) throws Exception {
		EnableDisableProcesses req = OptionHelper.parse(ctx, EnableDisableProcesses.class);
		if (req.processIds.isEmpty()) {
			// no explicit ids: fall back to the per-id handling of the parent command
			super.selfExecute(ctx);
		} else {
			req.enabled = getName().equals("enable");
			if (req.processIds.contains("all")) {
				// 'all' must stand alone; e.g. 'all XXX' throws, and exclusions are given with
				// -except instead.
				if (req.processIds.size() > 1) {
					throw new InvalidUsageException(this, "If 'all' is used, there must be no other argument");
				}
				req.all = true;
			}
			SimpleClient clt = PsrvClient.get(this).newHttpClient();
			clt.post("/api/env/setProcessesEnabled", req);
		}
	}


	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// e.g. for the disable command the URL is /api/env, then the process path, then /disable.
		String url = "/api/env" + Urls.PROCESS(id) + "/" + getName();
		clt.post(url, null);
	}
		

}
