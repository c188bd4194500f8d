/*
 * Groups the pull, push, reset and tag subcommands under a single "repository" command, which may
 * also run interactively.
 */
package com.dorsavia.psrv.cli.cmd.repo;

import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
@Development
public class Repository extends Command {

	public Repository() {
		super("repository", true);
		setHelp("Allow to pull and push the git repository set to the remote PSRV.");
		allowInteractive = true;
		
		addCommand(new Pull());
		addCommand(new Push());
		addCommand(new Reset());
		addCommand(new PkgTags());
	}
}
