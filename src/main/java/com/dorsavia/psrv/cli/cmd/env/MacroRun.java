/*
 * Implements macro run, asking the server to execute a stored macro by id and relaying its output.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.api.CLIExecResponse;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ExitCodes;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class MacroRun extends Command {

    public MacroRun() {
        super("run", false);
        setHelp("Run a macro");
        addArgument("id");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The POST carries no body, and the server's reply is read into a CLIExecResponse.
        CLIExecResponse resp = clt.postJSON("/api/env/macro/" + context.getArgument("id") + "/execute", null, CLIExecResponse.class);

        // A non-OK exit status becomes an exception carrying the server's response text, so the
        // caller sees a failure instead of printed output.
        if (resp.exitStatus == ExitCodes.EX_OK) {
            println(resp.response);
        } else {
            throw new RuntimeException(resp.response);
        }
    }

}
