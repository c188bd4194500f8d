/*
 * Implements "setPrefix", the subcommand Vcs registers: its options are generated from
 * SetCommitPrefix, and on execution the values parsed from them are posted as JSON to
 * /api/repo/setPrefix, where an empty string disables the prefix.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.api.SetCommitPrefix;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

@ServerSafe
public class SetPrefix extends Command {

	public SetPrefix() {
		super("setPrefix", false);
		setHelp("Set a prefix to all commits. Use empty string to disable");
		OptionHelper.addOptions(this, SetCommitPrefix.class);
	}

	@Override
	protected void selfExecute(ParseContext ctx) throws Exception {
		SimpleClient rest = PsrvClient.get(this).newHttpClient();
		rest.postJSON("/api/repo/setPrefix", OptionHelper.parse(ctx, SetCommitPrefix.class));
	}

}
