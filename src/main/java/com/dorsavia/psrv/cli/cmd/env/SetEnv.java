/*
 * Implements the "set" command for environment properties: a read-only action just fetches the
 * properties and prints them as JSON, while any other action goes through ConfigCommands against
 * the same endpoint.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class SetEnv extends Command {

    public SetEnv() {
        super("set", false);
        setHelp("Set some environment properties");
        // Option handling and the request are delegated to ConfigCommands, shared with Settings;
        // only the URL differs.
        ConfigCommands.addOptions(this);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/env/properties";
        // The read-only check alone chooses between a plain GET and ConfigCommands.execute, so
        // both branches share one URL and one client.
        if (!ConfigCommands.isReadOnlyAction(context)) ConfigCommands.execute(this, context, clt, url);
        else printJSON(clt.get(url));
    }

}
