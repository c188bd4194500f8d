/*
 * Implements settings: with no arguments it prints the environment settings as JSON, otherwise it
 * hands the parsed input to the shared ConfigCommands handling along with the settings URL.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class Settings extends Command {

    Settings() {
        super("settings", false);
        setHelp("Get or set environment settings (JDK settings, password constraints, scheduler, etc.)");
        // The options come from ConfigCommands, the same helper that selfExecute delegates to.
        ConfigCommands.addOptions(this);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/env/settings";
        // Only the argument count picks the path, so options given without arguments still lead to
        // a plain GET.
        if (context.getArgumentCount() > 0) {
            ConfigCommands.execute(this, context, clt, url);
        } else {
            printJSON(clt.get(url));
        }
    }

}
