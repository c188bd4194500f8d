/*
 * Development command that POSTs its options, among them an optional release, to the server's
 * change-author listing for one distribution and prints the returned text unchanged.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
@Development
public class ListChangeAuthors extends Command {

    public ListChangeAuthors() {
        super("listChangeAuthors", false);
        setHelp("List emails of authors of change requests");
        // setOptional(false) makes the distribution id required. It becomes the last path segment
        // of the request URL.
        addArgument("distributionId").setOptional(false);
        addOption(new SimpleOption("release", "RELEASE"));
    }

    @Override
    protected void selfExecute(ParseContext ctx) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/distribution/listChangeAuthors/" + ctx.getArgument("distributionId");
        println(clt.postAndGetString(url, ctx.getOptions()));
    }
}
