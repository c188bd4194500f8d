/*
 * Development command that prints the change requests of one release of a distribution. It GETs
 * the release record and reads its changeRequests list. Disabled entries are dropped unless
 * includeDisabled is set. It then prints either the list as JSON or each id on its own line.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@ServerSafe
@Development
public class ListChangeRequests extends Command {
    public ListChangeRequests() {
        super("listChangeRequests", false);
        addArgument("distributionId").setOptional(false);
        addArgument("release").setOptional(false);
        addOption("--json", new BoolOption("json"));
        addOption(new BoolOption("includeDisabled"));
    }

    @Override
    protected void selfExecute(ParseContext ctx) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/distribution/release/"
                + ctx.getArgument("distributionId")
                + "/"
                + ctx.getArgument("release");
        Map m = (Map) clt.get(url);
        List<Map> crs = (List<Map>) m.get("changeRequests");
        if (!ctx.getBool("includeDisabled", false)) {
            // Only a disabled value equal to Boolean.TRUE excludes an entry; a missing key, null
            // or false keeps it.
            crs = crs.stream().filter(cr -> !Boolean.TRUE.equals(cr.get("disabled"))).collect(Collectors.toList());
        }
        if (ctx.getBool("json", false)) {
            printJSON(crs);
        } else {
            // String.valueOf prints "null" for a request without an id instead of failing.
            println(crs.stream().map(cr -> String.valueOf(cr.get("id"))).collect(Collectors.joining("\n")));
        }
    }
}
