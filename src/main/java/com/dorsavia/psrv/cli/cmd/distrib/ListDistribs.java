/*
 * Defines the "list" command, which fetches the repository's distribution list as JSON and prints
 * the name of each entry, one per line.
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
public class ListDistribs extends Command {
    ListDistribs() {
        super("list", false);
        setHelp("List available distributions");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        List<Map> distribList = clt.getJSON("/api/repository/distribution", List.class);
        for (Map map : distribList) {
            // This prints the name field, while the versions command matches its argument against
            // the id field.
            println(map.get("name"));
        }
    }
}
