/*
 * Fetches the module instances of one process group and prints them either as pretty JSON or as
 * ids. getModuleInstances does the request and is public static, so other code can call it with
 * its own client. selfExecute picks the output form from the json flag.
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
import com.dorsavia.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@ServerSafe
public class GetModules extends Command {

    public static final String GROUP_ID = "groupId";

    /**
     * One mapper per command instance, used only for the pretty-printed JSON output.
     */
    private final ObjectMapper mapper;

    public GetModules() {
        super("getModules", false);
        setHelp("Retrieve the set of module instances in a process group");
        addArgument(GROUP_ID).setRepeatable(false);

        // Registered under "--json" but read back by the option name "json".
        addOption("--json", new BoolOption("json").setHelp("Display result as json"));

        mapper = new ObjectMapper();
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String groupId = context.getArgument(GROUP_ID);
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        List moduleInstances = getModuleInstances(clt, groupId);
        if( context.getBool("json", false)) {
            println( mapper.writerWithDefaultPrettyPrinter().writeValueAsString(moduleInstances));
        } else {
            logModuleIds(moduleInstances);
        }
    }

    /**
     * Each element is treated as a map and its "id" is taken; String.valueOf turns a missing id
     * into "null" rather than failing. The ids are then printed together in a single println call,
     * joined with a single space.
     */
    private void logModuleIds(List moduleInstances) {
        Stream<String> stream = moduleInstances.stream().map(m -> {
            Map moduleInstance = (Map) m;
            Object id = moduleInstance.get("id");
            return String.valueOf(id);
        });
        Object[] objects = stream.toArray();
        println(StringUtils.join(" ", objects));
    }

    public static List getModuleInstances(SimpleClient clt, String groupId) throws IOException {
        String url = Urls.PROCESS_GROUP(groupId)+"/getModuleInstances";
        return clt.getJSON(url, List.class);
    }
}
