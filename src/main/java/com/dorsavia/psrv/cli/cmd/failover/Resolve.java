/*
 * Failover subcommand that settles a synchronization conflict between main and backup. It sends
 * the chosen side to the resolve endpoint as part of the URL, in an empty-bodied POST.
 */
package com.dorsavia.psrv.cli.cmd.failover;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Resolve extends Command {

    public Resolve() {
        super("resolve",false);
        addArgument("<main|backup>");
        setHelp("Resolve a failover synchronization conflict by choosing which configuration to keep ( main or backup ). Use this command only on the main server.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The value is passed as typed to Urls.FAILOVER_RESOLVE to build the path; "<main|backup>"
        // is only the argument's name.
        String use=context.getArgument("<main|backup>");
        clt.post(Urls.FAILOVER_RESOLVE(use),"");
    }

}
