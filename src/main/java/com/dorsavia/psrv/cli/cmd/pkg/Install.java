/*
 * Installs one or more packages by posting a clone request per package id and printing each
 * returned group id. Options come from two sources, the InstallPackage request fields and the
 * local Args class. OptionHelper both registers and later parses each of them.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.InstallPackage;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.ArgName;
import com.dorsavia.psrv.cli.tool.opt.Argument;
import com.dorsavia.psrv.cli.tool.opt.Help;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.common.Urls;

import java.util.List;
import java.util.Map;

@ServerSafe
public class Install extends Command {

    /**
     * Annotated fields that OptionHelper turns into the positional package list, a version option
     * defaulting to "latest", and name=value properties collected into a map.
     */
    public static class Args {

        @Argument
        public List<String> packageId;

        @Help("Package version. Normally not used as the package version is defined in the distribution")
        public String version = "latest";

        @Help("Installation property")
        @ArgName("name=value")
        public Map<String, String> prop;

    }

    public Install(){
        super("install", false);
        OptionHelper.addOptions(this,InstallPackage.class);
        OptionHelper.addOptions(this,Args.class);

        setHelp("Install one or several packages. " +
                "The corresponding group IDs are output in same order as input arguments.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        InstallPackage req = OptionHelper.parse(context, InstallPackage.class);
        Args args = OptionHelper.parse(context, Args.class);

        // Properties are copied into the request before the multi-package checks, so a non-empty
        // -prop is caught by them.
        if( args.prop!=null ) {
            req.installProps = Configs.fromMap(args.prop);
        }

        // These checks run before any request, so e.g. "install a b -groupId g" fails without
        // installing anything; a single package may use both options.
        if( context.getArgumentCount()>1 ) {
            if( req.groupId != null) {
                throw new IllegalArgumentException("Cannot use -groupId if several packages are being installed.");
            }

            if( req.installProps !=null && !req.installProps.isEmpty()) {
                throw new IllegalArgumentException("Cannot use -prop if several packages are being installed.");
            }
        }

        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        for(String packageId : args.packageId) {
            String url = Urls.VERSIONED_PACKAGE(packageId,args.version)+"/clone";
            // The same request object is sent for every package, and the ids print in argument
            // order.
            Map group = (Map) clt.post(url, req);
            println(group.get("id"));
        }
    }
}
