/*
 * Deletes one group by sending an HTTP DELETE to the URL that Urls.SOA_GROUP builds from the
 * required name argument.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class SOAGroupDelete extends Command
{
    public SOAGroupDelete()
    {
        super("delete",false);
        addArgument("name");
        setHelp("Delete a SOA group");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The DELETE result is not printed, so a successful run of this method produces no output.
        clt.delete(Urls.SOA_GROUP(context.getArgument("name")));
    }
}
