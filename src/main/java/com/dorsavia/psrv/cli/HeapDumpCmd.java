/*
 * The "heapDump" command asks the server for a heap dump of one process, chosen by a type option
 * and a required id, and prints the JSON reply.
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;

public class HeapDumpCmd  extends Command {
    public HeapDumpCmd() {
        super("heapDump", false);
        addOption(new SimpleOption("processType").setHelp("Sets process type (PSRV, AGENT, PROCESS, CLIENT). Defaults to PROCESS."));
        addArgument("processId").setOptional(false);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        PsrvClient client = PsrvClient.get(this);
        SimpleClient http = client.newHttpClient();
        // The process type defaults to PROCESS, and the request body is an empty map.
        String json = http.postAndGetString(Urls.HEAP_DUMP(context.getOption("processType", "PROCESS"), context.getArgument("processId")), new HashMap<>());
        println(json);
    }
}
