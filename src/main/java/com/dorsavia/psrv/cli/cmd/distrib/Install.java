/*
 * Defines the "install" command, which installs a distribution on the server and prints the
 * installed id and version joined by a dash. OptionHelper declares and parses the options from the
 * fields of InstallDistribution, so that class defines the accepted flags. The filled request
 * object is POSTed as the body.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.api.InstallDistribution;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class Install extends Command {
    public Install() {
        super("install", false);
        setHelp("Install a distribution. Prints the installed distribution ( including the version )");
        addArgument("distId");
        addArgument("version").setOptional(true);
        OptionHelper.addOptions(this, InstallDistribution.class);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        InstallDistribution req = OptionHelper.parse(context, InstallDistribution.class);
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String distId = context.getArgument("distId");
        String url = Urls.DISTRIB_INFO(distId) + "/install2?";
        // A version given as an option wins. The positional version is used only when the option
        // left it null, and the version stays null if neither was given.
        if (req.version == null)
            req.version = context.getArgument("version", null);
        Map installed = (Map) clt.post(url, req);
        println(installed.get("id") + "-" + installed.get("version"));
    }

}
