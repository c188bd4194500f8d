/*
 * Implements "profile": with a name argument it passes that name to setProfileName with true;
 * without one it prints the client's current profile name.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Profile extends Command {
	

	public Profile() {
		super("profile", false);
		setHelp("Get or set current (persistent) profile");
		addArgument("name").setOptional(true);
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = (PsrvClient) getParent();
		if (context.hasArguments()) {
			client.setProfileName(context.getArgument("name"), true);
		} else {
			println(client.getProfileName());
		}
	}

}
