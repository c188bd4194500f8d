/*
 * Defines "delete" under distribution, which uninstalls one version of a distribution by POSTing
 * to the distribution info URL with a delete path and the version as a query parameter. It asks
 * for confirmation unless force is set, and sends all parsed options as the request body.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Delete extends Command {

    public Delete() {
        super("delete", false);
        addArgument("distId");
        addArgument("version");
        setHelp("Uninstall a distribution");
        addOption(new BoolOption("force").setHelp("Do not confirm deletion"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String distId = context.getArgument("distId");
        String version = context.getArgument("version");
        // The version is appended as-is. For example, distId core and version 2.1 give
        // DISTRIB_INFO(core) + "/delete?version=2.1".
        String url = Urls.DISTRIB_INFO(distId) + "/delete?version=" + version;
        if (context.getOrAskBool("force",
                "Do you want to delete distribution distId=" + distId + " version=" + version + " ?")) {
            clt.post(url, context.getOptions());
        }
    }

}
