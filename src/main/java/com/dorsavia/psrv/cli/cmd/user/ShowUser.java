/*
 * Defines the user "show" subcommand, which fetches one user's record from the URL built by
 * Urls.ENV_USER and prints it as JSON. The info subcommand prints key: value lines instead.
 */
package com.dorsavia.psrv.cli.cmd.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class ShowUser extends Command {
    /**
     * Default constructor
     */
    public ShowUser() {
        super("show", false);
        setHelp("Show user detail in JSON format");
        addArgument("login").setOptional(false);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String login = context.getArgument("login");
        Map user = clt.getJSON(Urls.ENV_USER(login), Map.class);
        printJSON(user);
    }
}
