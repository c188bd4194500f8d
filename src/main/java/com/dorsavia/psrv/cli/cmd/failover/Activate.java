/*
 * Failover subcommand that asks the server the client connects to to leave slave mode and become
 * active. It posts an empty body to the activate endpoint and takes no arguments or options.
 */
package com.dorsavia.psrv.cli.cmd.failover;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class Activate extends Command {

    public Activate() {
        super("activate",false);
        setHelp("Activate the server. Use this command only on a server in slave mode.");
    }
    
    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The value returned by post is not read, so nothing is printed when the call succeeds.
        clt.post("/api/failover/activate","");
        
    }
    
}
