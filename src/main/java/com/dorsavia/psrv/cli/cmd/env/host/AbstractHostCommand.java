package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;

/**
 * Abstract command for all commands that need a host ID
 */
public abstract class AbstractHostCommand extends AbstractIdCommand {
	/**
	 * Base for host commands that act on a single host ID under /api/env/host.
	 */
	public AbstractHostCommand(String name, boolean acceptsSubCommands) {
		super(name, acceptsSubCommands, "/api/env/host");
		allowMulti = false;
	}

}
