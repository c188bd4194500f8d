/*
 * Asks the server to scan a module identified by org and name, then lists that module's revisions,
 * one per line.
 */
package com.dorsavia.psrv.cli.cmd.module;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class ScanModule extends Command {

    public ScanModule() {
        super("scan", false);
        // Both org and name are required positional arguments.
        addArgument("org").setOptional(false);
        addArgument("name").setOptional(false);
        setHelp("Scan module with a given org and name");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String org  = context.getArgument("org");
        String name = context.getArgument("name");

        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The scan is posted first, so the revision list is fetched only after the server has been
        // asked to scan.
        clt.post( Urls.SCAN_MODULE(org, name), new HashMap<>());

        List<Map<String,String>> modules = clt.getJSON(Urls.MODULE_REVISIONS(org, name), List.class);
        for( Map<String,String> module : modules ) {
            // Only the "rev" field of each revision entry is printed.
            println(module.get("rev"));
        }
    }
}
