/*
 * Creates a group by posting all parsed options as the request body to /api/soa/group and printing
 * the JSON reply. Options come from the AddGroup type through OptionHelper, plus the repeatable
 * permission option. The group name may be given either as -name or as the optional positional
 * argument.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.api.AddGroup;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

import java.util.Objects;

@ServerSafe
public class SOAGroupAdd extends Command
{

    public SOAGroupAdd()
    {
        super("add", false);
        OptionHelper.addOptions(this, AddGroup.class);
        addOption(new PermissionOption("permission").addPrefix("-perm").addPrefix("-permission").setHelp("Defines the group's permissions"));
        setHelp("Create a SOA user group");
        addArgument("name").setOptional(true);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // A positional name overwrites any -name option, and this must happen before the
        // required-name check below.
        if (context.hasArguments()) {
            String name = context.getArgument("name");
            context.setOption("name",name);
        }
        Objects.requireNonNull(context.getOption("name"),"Please provide -name <GROUP>");
        printJSON(clt.post("/api/soa/group", context.getOptions()));
    }
}
