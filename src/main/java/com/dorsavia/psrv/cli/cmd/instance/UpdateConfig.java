/*
 * Shows or updates either an instance's configuration or its adapter configuration. The adapter
 * flag only picks the endpoint, and ConfigCommands supplies the shared options and does the
 * show-or-update work against that url.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class UpdateConfig extends AbstractInstanceCommand {

    UpdateConfig() {
        super("config", false);
        addOption(new BoolOption("adapter")
                .setHelp("Show or update adapter configuration (e.g. for IMC drivers). If no argument is provided, the configuration is shown in XML format."));
        setHelp("Update instance (or instance adapter) configuration");
        ConfigCommands.addOptions(this);
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        final boolean adapter = context.getBool("adapter", false);
        // With -adapter the url ends in "/adapterConfig", otherwise in "/config"; the flag
        // defaults to false.
        String url = "/api/env"+ Urls.INSTANCE(id)+(adapter?"/adapterConfig":"/config");
        ConfigCommands.execute(this, context, clt, url);
    }
}
