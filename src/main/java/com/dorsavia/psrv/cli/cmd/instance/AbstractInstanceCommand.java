/*
 * Base for instance subcommands. It fixes the AbstractIdCommand base URL to the instance endpoint.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;

public abstract class AbstractInstanceCommand extends AbstractIdCommand {
    public AbstractInstanceCommand(String name, boolean acceptsSubCommands) {
        super(name, acceptsSubCommands, "/api/env/instance");
    }
    
    
}
