/*
 * Implements the mark command, which asks the server to record a mark in the environment history
 * and prints the server's reply.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class Mark extends Command{

    Mark() {
        super("mark", false);
        setHelp("Marks the state of the environment. ( Useful for genScript command )");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The POST has no body, and the reply is printed as returned, whatever its type.
        Object res = clt.post("/api/history/env/mark", null);
        println(res);
    }

}
