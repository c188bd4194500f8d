/*
 * Defines the "setenv" command, which mirrors Set but appends "/environmentVariables" to the
 * process URL. The same option handling therefore edits or reads that sub-resource instead.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

/**
 * Takes the same options as Set, but applies them to the process's environmentVariables
 * sub-resource.
 */
@ServerSafe
public class SetEnvVar extends AbstractProcessCommand {

	public SetEnvVar() {
		super("setenv", false); //$NON-NLS-1$
		setHelp("Edit process environment variables"); //$NON-NLS-1$
		ConfigCommands.addOptions(this);
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// Only this suffix differs from Set; option registration and read-only branching are
		// identical.
		String url = "/api/env" + Urls.PROCESS(id) + "/environmentVariables";
		// A read-only action skips execute and prints the GET response.
		if (!ConfigCommands.isReadOnlyAction(context)) ConfigCommands.execute(this, context, clt, url);
		else printJSON(clt.get(url));
	}
}
