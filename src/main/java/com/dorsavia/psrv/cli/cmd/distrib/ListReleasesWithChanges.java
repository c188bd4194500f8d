/*
 * Development command that GETs the releases-with-changes listing for one distribution and prints
 * the server's response text unchanged. Unlike the sibling development listings, it sends no
 * options.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
@Development
public class ListReleasesWithChanges extends Command {

    public ListReleasesWithChanges() {
        super("listReleasesWithChanges", false);
        // Required; it becomes the last path segment of the request URL.
        addArgument("distributionId").setOptional(false);
    }

    @Override
    protected void selfExecute(ParseContext ctx) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/distribution/listReleasesWithChanges/" + ctx.getArgument("distributionId");
        println(clt.getString(url));
    }
}
