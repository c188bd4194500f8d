/*
 * One class serves both addPlugins and removePlugins. The command's name becomes the last URL
 * segment, and the plugin IDs are resolved against the selection and sent as the "pluginIds" entry
 * of the posted map.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class AddRemovePlugins extends AbstractInstanceCommand {
    public static final String PLUGIN_ID = "pluginId";

    public AddRemovePlugins(String name) {
        super(name,false);
        // Repeatable, so several plugin IDs can be given in one call.
        addArgument(PLUGIN_ID).setRepeatable(true);
    }
    
        
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        PsrvClient psrv=PsrvClient.get(this);
        // The cast relies on the parent context being the SelectionContext that
        // Instance.createExecContext creates.
        SelectionContext ctx = (SelectionContext)context.getParent();
        
        Map<String, Object> argsMap = new HashMap();
        // Raw arguments pass through ResolveInstanceUtil before being sent, rather than going to
        // the server as typed.
        argsMap.put("pluginIds", ResolveInstanceUtil.resolveInstances(ctx,psrv,context.getArguments()));
        
        // For example, addPlugins on instance id "7" posts to "/api/env" + Urls.INSTANCE("7") +
        // "/addPlugins".
        String url="/api/env"+Urls.INSTANCE(id)+"/"+getName();
        psrv.newHttpClient().post(url,argsMap);
    }

}
