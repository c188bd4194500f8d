/*
 * Failover subcommand that prints the server's failover status. By default it prints the raw
 * response, and with -prop it prints a single field.
 */
package com.dorsavia.psrv.cli.cmd.failover;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.Map;

@ServerSafe
public class Status extends Command {

    public Status() {
        super("status", false);
        addOption(new SimpleOption("prop", "PROP"));
        setHelp("The failover status on the server.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String prop = (String) context.getOption("prop");
        // With -prop the response is parsed as a JSON object into a Map and only that key is
        // printed. For an absent key Map.get yields null, and println receives that null.
        if (prop != null) {
            Map status = clt.getJSON("/api/failover/status", Map.class);
            println(status.get(prop));
        } else {
            // Without -prop the body is printed as received, with no parsing.
            println(clt.get("/api/failover/status"));
        }

    }

}
