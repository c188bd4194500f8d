/*
 * Implements macro delete, which removes one or more macros by id, sending a separate DELETE
 * request for each id.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class MacroDelete extends Command {

    public MacroDelete() {
        super("delete", false);
        setHelp("Delete a macro");
        addArgument("ID").setRepeatable(true);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // Requests go out in argument order; if one throws, the remaining ids are not attempted
        // and earlier deletions stay done.
        for (String id : context.getArguments()) {
            String url = "/api/env/macro/" + id;
            clt.delete(url, context.getOptions());
        }
    }

}
