/*
 * Development command that POSTs the parsed options to the server's Gradle-override endpoint for
 * one distribution and prints the returned text unchanged.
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
public class GenerateGradleOverride extends Command {

    public GenerateGradleOverride() {
        super("genGradleOverride", false);
        addArgument("distributionId").setOptional(false);
        // The release and version options travel in the POST body through ctx.getOptions(), not in
        // the URL; only the distribution id is in the path.
        addOption(new SimpleOption("release", "RELEASE"));
        addOption(new SimpleOption("version", "VERSION"));
    }

    @Override
    protected void selfExecute(ParseContext ctx) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/distribution/genGradleOverride/" + ctx.getArgument("distributionId");
        println(clt.postAndGetString(url, ctx.getOptions()));
    }
}
