/*
 * Renames a process group through a deprecated command. It posts the new name to the group's
 * rename endpoint, then prints the returned group's id, or the whole group as pretty JSON with
 * --json.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class Rename extends Command {

    public static final String NAME = "name";
    public static final String GROUP_ID = "groupId";

    private final ObjectMapper mapper;

    public Rename() {
        super("rename", false);
        setDeprecated();
        // Among the positional arguments, the group id comes first and the new name second.
        addArgument(GROUP_ID).setRepeatable(false);
        addArgument(NAME).setRepeatable(false);

        addOption("--json", new BoolOption("json").setHelp("Display result as json"));

        setHelp("Rename a process group instance (deprecated)");
        mapper = new ObjectMapper();
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String groupId = context.getArgument(GROUP_ID);
        String groupName = context.getArgument(NAME);
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = Urls.PROCESS_GROUP(groupId)+"/rename";
        Map<String,String> argsMap = new HashMap<>();
        // The request body is a one-entry map keyed "name", e.g. {"name": "web2"}.
        argsMap.put(NAME, groupName);
        Map group = (Map) clt.post(url, argsMap);
        if( context.getBool("json", false)) {
            println( mapper.writerWithDefaultPrettyPrinter().writeValueAsString(group));
        } else {
            // The printed id comes from the server's reply, not from the argument.
            println( group.get("id"));
        }
    }
}
