/*
 * Posts the list of target instances for one instance. Each target may be an id or a name=value
 * selector, which is resolved to an id first.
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
public class SetTargets extends AbstractInstanceCommand {

    private static final String TARGET_ID = "targetId";

    public SetTargets(String command) {
        super(command, false);
        // Repeatable, so any number of targets can follow the instance id.
        addArgument(TARGET_ID).setRepeatable(true);
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        PsrvClient psrv = PsrvClient.get(this);
        // The parent context must be a SelectionContext or this cast fails; it supplies the
        // predicates used to resolve selectors.
        SelectionContext ctx = (SelectionContext) context.getParent();
        Map<String, Object> argsMap = new HashMap<>();
        argsMap.put("targets", ResolveInstanceUtil.resolveInstances(ctx, psrv, context.getArguments()));
        // The command name is the path suffix, so the same class serves whatever name it is
        // constructed with.
        String url = "/api/env"+ Urls.INSTANCE(id)+"/"+getName();
        psrv.newHttpClient().post(url, argsMap);
    }
}
