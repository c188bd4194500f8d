/*
 * Lists groups from /api/soa/group, either as raw JSON in list or map format or as group names in
 * sorted order. The --json and --map flags are read first and then removed from the options map.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.Map;

@ServerSafe
public class SOAGroupList extends Command
{

    public SOAGroupList()
    {
        super("list",false);
        setHelp("List groups (or one group)");
        addOption("--json", new BoolOption("json").setHelp("Display result as json"));
        addOption("--map", new BoolOption("map").setHelp("Return users as a Map instead of a List (ignored when login provided)"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        boolean printAsJson = context.getBool("json",false);
        boolean map = context.getBool("map",false);
        context.getOptions().remove("json");
        context.getOptions().remove("map");
        if (printAsJson) {
            // --map only matters together with --json; for example, --json alone requests
            // format=list.
            String format = map?"map":"list";
            printJSON(clt.getJSON("/api/soa/group?format="+format, Object.class));
        }
        else {
            // Text mode always requests the map format and prints its keys in sorted order, one
            // per line, so --map has no effect here.
            clt.getJSON("/api/soa/group?format=map", Map.class)
                    .keySet()
                    .stream()
                    .sorted()
                    .forEach(this::println);
        }
    }
}
