/*
 * Implements the list command, printing the name of each environment returned by the
 * environment-manager endpoint.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.Map;

@ServerSafe
public class ListEnvs extends Command{

    ListEnvs() {
        super("list", false);
        setHelp("List environments");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // Only the map keys are printed and the per-environment values are ignored; print order
        // follows whatever map getMap returns.
        Map<String,?> map = clt.getMap("/api/envManager");
        map.forEach((name, env)->println(name));
    }
}
