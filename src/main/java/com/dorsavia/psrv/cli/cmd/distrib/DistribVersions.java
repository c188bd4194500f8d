/*
 * Defines the "versions" command, which prints each version of one distribution on its own line.
 * It fetches the full distribution list from the repository API and picks the entry whose id
 * equals the argument. When no entry matches, it prints a message instead.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;
import java.util.Map;

@ServerSafe
public class DistribVersions extends Command {

    DistribVersions() {
        super("versions", false);
        addArgument("id");
        setHelp("List available versions of a distribution");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        List<Map> distribList = clt.getJSON("/api/repository/distribution", List.class);
        // The argument is compared with equals, so matching is exact and case-sensitive. If
        // several entries shared an id, findAny could return any of them.
        Map distrib = distribList.stream()
                .filter(x -> context.getArgument("id").equals(x.get("id")))
                .findAny()
                .orElse(null);
        if (distrib == null) {
            println("No matching distribution.");
        } else {
            List<String> versions = (List<String>) distrib.get("versions");
            for (String version : versions) {
                println(version);
            }
        }
    }
}
