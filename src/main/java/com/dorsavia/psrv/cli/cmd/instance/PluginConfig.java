/*
 * Updates one plugin's configuration inside a resolved instance. It shares its options and
 * execution logic with ConfigCommands and only supplies the plugin-specific URL.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class PluginConfig extends AbstractInstanceCommand {

    public PluginConfig() {
        super("pluginConfig", false);
        setHelp("Updates the config of a plugin in an instance");
        addArgument("pluginName").setOptional(false);
        
        // Option setup is delegated so this command accepts the same config options as
        // ConfigCommands.execute expects.
        ConfigCommands.addOptions(this);
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // popArgument takes the plugin name here, leaving ConfigCommands to handle the rest of the
        // context against "/pluginConfig/<pluginName>".
        String url="/api/env"+Urls.INSTANCE(id)+"/pluginConfig/"+context.popArgument("pluginName");
        
        ConfigCommands.execute(this, context, clt, url);
    }

}
