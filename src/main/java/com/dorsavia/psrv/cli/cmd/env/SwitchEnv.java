/*
 * Implements switch, asking the environment manager to make the named environment the current one.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class SwitchEnv extends Command{

    SwitchEnv() {
        super("switch", false);
        addArgument("name");
        setHelp("Switch to environment passed in argument.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String name = context.getArgument("name");
        // The name is appended to the path as given, the POST carries no body and the reply is
        // discarded.
        clt.post("/api/envManager/switch/" + name, null);
    }

}
