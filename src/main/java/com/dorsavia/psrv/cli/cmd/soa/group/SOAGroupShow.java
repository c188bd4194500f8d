/*
 * Fetches one group, named by the required argument, from the URL that Urls.SOA_GROUP builds,
 * decodes the reply as a Map and prints it as JSON.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class SOAGroupShow extends Command
{
    public SOAGroupShow()
    {
        super("show",false);
        setHelp("Show group detail in JSON format");
        addArgument("name").setOptional(false);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String name = context.getArgument("name");
        // Decoding into a Map before printing means the reply is expected to be a JSON object.
        Map map = clt.getJSON(Urls.SOA_GROUP(name), Map.class);
        printJSON(map);
    }

}
