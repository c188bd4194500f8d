/*
 * Registers the interactive "soa" command, whose user, group and importUsers subcommands are
 * attached in the constructor so the command tool can route each invocation to one of them.
 */
package com.dorsavia.psrv.cli.cmd.soa;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.soa.group.SOAGroupCmd;
import com.dorsavia.psrv.cli.cmd.soa.user.SOAUserCmd;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class SOACommands extends Command
{
    public SOACommands()
    {
        super("soa",true);
        setHelp("Manage SOA services (i.e. user management)");
        allowInteractive = true;
        addCommand(new SOAUserCmd());
        addCommand(new SOAGroupCmd());
        addCommand(new SOAImportUsersCmd());
    }
}
