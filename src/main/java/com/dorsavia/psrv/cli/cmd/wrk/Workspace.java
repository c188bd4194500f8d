/*
 * Groups the editPackage, publishPackage and testDistribution subcommands under one workspace
 * command, and sets allowInteractive so it can run interactively.
 */
package com.dorsavia.psrv.cli.cmd.wrk;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Workspace extends Command {

    public Workspace() {
        super("workspace", true);
        setHelp("Manage workspaces");

        allowInteractive = true;

        addCommand(new EditPackage());
        addCommand(new PublishPackage());
        addCommand(new TestDistribution());
    }
}
