/*
 * Implements extension deletion: it takes an extension ID argument, builds the URL with
 * Urls.ENV_EXTENSION and sends an HTTP DELETE for the whole extension, rather than for a single
 * version.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class DeleteExtension extends Command {

    public DeleteExtension() {
        super("delete", false);
        addArgument("extId");
        setHelp("Delete an extension");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String extId = context.getArgument("extId");
        String url = Urls.ENV_EXTENSION(extId);
        clt.delete(url);
    }

}
