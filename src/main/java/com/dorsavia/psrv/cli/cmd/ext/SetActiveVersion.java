/*
 * Marks one version of an extension as active. It takes the extension ID and the version number
 * and posts to the same version URL that deleteVersion sends a DELETE to.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class SetActiveVersion extends Command {

    public SetActiveVersion() {
        super("setActiveVersion", false);
        addArgument("extId");
        addArgument("versionNumber");
        setHelp("Set a version of as the active one for an extension");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String extId = context.getArgument("extId");
        String versionNumber = context.getArgument("versionNumber");

        // The HTTP method on this shared URL selects the action, so a null body is posted.
        clt.postJSON(Urls.ENV_EXTENSION_VERSION(extId, versionNumber), null);
    }

}
