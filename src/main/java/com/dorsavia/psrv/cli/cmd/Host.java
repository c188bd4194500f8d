/*
 * Implements the "host" subcommand: with no argument it prints the host stored in the current
 * profile, and with one it checks the name and stores it in that profile. The parent command is
 * cast to PsrvClient to reach the profile, so this command must be registered under a PsrvClient.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Host extends Command {
	private static final Log log = Logging.get(Host.class);

	public Host() {
		super("host", false);
		addArgument("hostname").setOptional(true);
		setHelp("Set PSRV host name or IP in current profile");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = (PsrvClient) parent;
		PsrvProfile profile = client.getProfile();
		switch (context.getArgumentCount()) {
		case 0:
			println(profile.getHost(false));
			break;
		case 1:
			String hostname = context.getArgument("hostname");
			println("Setting PSRV host to " + hostname + " in profile " + profile.getDir().getName());
			// The message is printed before checkHost runs, so it appears even when a name with an
			// underscore is rejected and nothing is stored.
			profile.setHost(checkHost(hostname));
			break;
		default:
			throw new InvalidUsageException(this);
		}
	}

	private static String checkHost(String name) {
		if (name.contains("_"))
			throw new IllegalArgumentException("Host name cannot contain underscores: " + name);
		return name;
	}

}
