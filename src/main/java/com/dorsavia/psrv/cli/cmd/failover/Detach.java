/*
 * Failover subcommand that asks the main server to detach from its backup, which the help text
 * says stops both servers. It posts an empty body and takes no arguments or options.
 */
package com.dorsavia.psrv.cli.cmd.failover;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class Detach extends Command {

    public Detach() {
        super("detach",false);
        setHelp("Detach a main server from its backup. This action will terminate both servers. Use this command only on the main server.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The response is discarded, so the command prints nothing when the call succeeds.
        clt.post("/api/failover/detach","");
    }

}
