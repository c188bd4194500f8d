/*
 * Groups version-control subcommands under "vcs", with setPrefix as its one registered child.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Vcs extends Command {

	public Vcs() {
		super("vcs", true);
		setHelp("Commands related to version control");
		addCommand(new SetPrefix());
	}

}
