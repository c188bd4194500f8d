/*
 * Implements deletion of one extension version. It reads the extension ID and the version number
 * as positional arguments, in that order, and sends an HTTP DELETE to the URL built from both.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class DeleteExtensionVersion extends Command {

    public DeleteExtensionVersion() {
        super("deleteVersion", false);
        addArgument("extId");
        addArgument("versionNumber");
        setHelp("Delete a version of an extension");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String extId = context.getArgument("extId");
        String versionNumber = context.getArgument("versionNumber");

        // The version number stays a string, so it goes into the URL as typed, with no numeric
        // check.
        String url = Urls.ENV_EXTENSION_VERSION(extId, versionNumber);
        clt.delete(url);
    }

}
