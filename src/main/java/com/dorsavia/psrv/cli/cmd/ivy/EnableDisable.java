/*
 * Enables or disables every ivy resolver that matches the parent command's options, posting the
 * command name ("enable" or "disable") as the action for each resolver. It fetches the full
 * resolver list, filters it locally with the predicate from ResolverContext, then posts once per
 * match with an empty map as body.
 */
package com.dorsavia.psrv.cli.cmd.ivy;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@ServerSafe
public class EnableDisable extends Command {

    public EnableDisable(String action, String help) {
        super(action, false);
        setHelp(help);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        ResolverContext ctx = (ResolverContext) context.getParent();
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        Predicate<Map> filter = ctx.getPredicate();
        // With no id or name option set, the predicate accepts every map, so all resolvers are
        // acted on.
        List<Map> resolvers = ((List<Map>) clt.getJSON("/api/repository/ivyResolver", List.class)).stream().filter(filter).collect(Collectors.toList());
        for( Map resolver : resolvers ) {
            String id = (String)resolver.get("id");
            final String url = Urls.IVY_RESOLVER(id)+"/"+getName() ;
            clt.post(url, new HashMap<>());
        }
    }
}
