/*
 * Implements the get command: fetches the whole environment property map from the server and
 * prints the value stored under the single property argument.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.Map;

@ServerSafe
public class GetEnv extends Command{

    public GetEnv() {
        super("get", false);
        setHelp("Get an environment variable");
        addArgument("property");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/env/properties";
        // The full map is downloaded and the lookup happens locally; an absent property makes
        // data.get return null, and that null is what gets printed.
        Map data = clt.getJSON(url, Map.class);
        println(data.get(context.getArgument(0)));
    }

}
