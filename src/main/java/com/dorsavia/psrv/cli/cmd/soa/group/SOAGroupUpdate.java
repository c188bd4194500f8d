/*
 * Updates an existing group by posting the full parsed option map to that group's URL and printing
 * the JSON reply. Options are the AddGroup fields plus three repeatable permission options,
 * permission, grant and revoke. Each of these is stored as its own list of name/argument maps.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.api.AddGroup;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.common.Urls;

import java.util.Objects;

@ServerSafe
public class SOAGroupUpdate extends Command
{

    public SOAGroupUpdate()
    {
        super("update", false);
        OptionHelper.addOptions(this, AddGroup.class);
        addOption(new PermissionOption("permission").addPrefix("-perm").addPrefix("-permission").setHelp("Defines the group's permissions (exclusive with -grant and -revoke)"));
        addOption(new PermissionOption("grant").addPrefix("-grant").setHelp("Grant permission from group"));
        addOption(new PermissionOption("revoke").addPrefix("-revoke").setHelp("Remove permission from group"));
        setHelp("Update a SOA group");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        // Positional arguments are refused, so the group can be named only through -name.
        if (context.hasArguments()) {
            throw new InvalidUsageException(this);
        }
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        Objects.requireNonNull(context.getOption("name"),"Please provide -name <GROUP>");
        // The body holds every option, including name and any grant or revoke lists, and the URL
        // reuses that same name.
        printJSON(clt.post(Urls.SOA_GROUP((String)context.getOption("name")), context.getOptions()));
    }
}
