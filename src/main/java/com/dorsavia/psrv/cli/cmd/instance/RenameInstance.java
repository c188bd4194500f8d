/*
 * Renames an instance by read-modify-write: it fetches the instance as a JSON map, replaces its
 * "name" entry and posts the whole map back to the same URL.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class RenameInstance extends AbstractInstanceCommand {
    public RenameInstance() {
        super("rename",false);
        addArgument("name");
        setHelp("Rename an instance");
    }
    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url="/api/env"+Urls.INSTANCE(id);
        Map data = clt.getJSON(url,Map.class);
        String name=context.getArgument("name");
        // Every other field is sent back exactly as fetched, so only the name changes on the
        // server.
        data.put("name",name);
        clt.postJSON(url,data);
    }
}
