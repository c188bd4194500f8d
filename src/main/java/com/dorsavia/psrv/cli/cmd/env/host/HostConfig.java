/*
 * Implements host "config". It resolves a host ID, builds that host's config URL and hands both
 * option parsing and the request to the shared ConfigCommands helper.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class HostConfig extends AbstractHostCommand {
    HostConfig() {
        super("config", false);
        addOption(new SimpleOption("id").setHelp("Specifies the host ID"));
        setHelp("Configure a host");
        // The config options are registered by the same helper that later sends the request in
        // executeOnId.
        ConfigCommands.addOptions(this);
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = Urls.ENV_HOST(id) + "/config";
        ConfigCommands.execute(this, context, clt, url);
    }


    /**
     * An explicit id option on this command wins. Without it, ID resolution falls back to the
     * superclass.
     */
    @Override
    protected String getTargetId(ParseContext context) {
        String id = context.getOption("id");
        return id != null ? id : super.getTargetId(context);
    }
}
