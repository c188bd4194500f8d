/*
 * Enables or disables a package, or just one of its installed groups, by posting to a url that
 * ends in the command name.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class EnableDisablePackage extends Command {

    public EnableDisablePackage(String action , String help){
        super(action, false);
        setHelp(help);
        addArgument("packageId");
        addOption(new SimpleOption("groupId", "ID").setHelp("Acts only on package instance with specified ID"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String packageId = context.getArgument("packageId");
        String groupId = (String) context.getOption("groupId");
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // A groupId option takes precedence, and the package id is then not used; e.g. "enable
        // pkgA -groupId g1" posts to PROCESS_GROUP("g1")+"/enable", while without the option it
        // posts to ENV_PACKAGE("pkgA")+"/enable". Both posts send a null body.
        if( groupId != null ) {
            clt.post(Urls.PROCESS_GROUP(groupId) + "/" + getName(), null);
        } else {
            clt.post(Urls.ENV_PACKAGE(packageId) + "/" + getName(), null);
        }
    }
}
