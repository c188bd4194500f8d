/*
 * Registers the interactive "group" command, which routes to the list, show, add, json, update and
 * delete group subcommands attached in its constructor.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class SOAGroupCmd extends Command
{

    public SOAGroupCmd()
    {
        super("group",true);
        setHelp("Manage SOA user groups");
        allowInteractive = true;
        addCommand(new SOAGroupList());
        addCommand(new SOAGroupShow());
        addCommand(new SOAGroupAdd());
        addCommand(new SOAGroupSetJSON());
        addCommand(new SOAGroupUpdate());
        addCommand(new SOAGroupDelete());
    }

}
