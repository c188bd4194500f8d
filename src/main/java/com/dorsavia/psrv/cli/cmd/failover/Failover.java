/*
 * Groups the activate, detach, resolve and status subcommands under one command that can run
 * interactively. Which server receives them depends on the client profile in use.
 */
package com.dorsavia.psrv.cli.cmd.failover;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Failover extends Command {

    
    
    public Failover() {
        super("failover",true);
        setHelp("Manage PSRV Failover. Use profiles to send the commands to the right server");
        allowInteractive=true;
        
        addCommand(new Activate());
        addCommand(new Detach());
        addCommand(new Resolve());
        addCommand(new Status());
    }
    
    
}
