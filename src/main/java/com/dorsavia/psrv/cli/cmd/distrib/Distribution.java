/*
 * Parent command "distribution", which gathers the distribution subcommands and allows interactive
 * mode. It registers install, uninstall, listing, upload, ticket and reporting commands.
 * OperationChangeRequestsCmd is added five times, once per operation: delete, merge, enable, check
 * and disable.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.api.OperationChangeRequests;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Distribution extends Command {
    public Distribution() {
        super("distribution", true);
        setHelp("Manage distributions");
        allowInteractive = true;
        addCommand(new Install());
        addCommand(new Uninstall());
        addCommand(new ListDistribs());
        addCommand(new DistribVersions());
        addCommand(new UploadServicePack());
        addCommand(new SyncTickets());
        // The same command class is reused with a different operation constant, so each instance
        // becomes its own subcommand.
        addCommand(new OperationChangeRequestsCmd(OperationChangeRequests.Operation.delete));
        addCommand(new OperationChangeRequestsCmd(OperationChangeRequests.Operation.merge));
        addCommand(new OperationChangeRequestsCmd(OperationChangeRequests.Operation.enable));
        addCommand(new OperationChangeRequestsCmd(OperationChangeRequests.Operation.check));
        addCommand(new OperationChangeRequestsCmd(OperationChangeRequests.Operation.disable));
        addCommand(new GenerateGradleOverride());
        addCommand(new ListReleasesWithChanges());
        addCommand(new ListChangeRequests());
        addCommand(new ListTickets());
        addCommand(new SetBuildInTickets());
        addCommand(new ListChangeAuthors());
        addCommand(new Delete());
    }
}
