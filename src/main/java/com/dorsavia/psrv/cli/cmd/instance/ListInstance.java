/*
 * Lists the instances chosen by the parent selection, optionally narrowed to one group, and prints
 * one line for each. selfExecute combines the predicates, fetches the matching instances as maps
 * keyed by id, and passes each one to showInstance together with the -format template.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.process.MapVariableResolver;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.Collections;
import java.util.Map;

/**
 * Lists instances that match the parent selection's predicate.
 */
@ServerSafe
public class ListInstance extends Command {
    public ListInstance() {
        super("list",false);
        addOption(new SimpleOption("format").setHelp("Choose which attributes to print, e.g. '${id} ${name}'"));
        addOption(new SimpleOption("groupId").setHelp("Filter on a single group (package instance) ID"));
        setHelp("Show instance details");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        // Requires a SelectionContext parent, as created by Instance.
        SelectionContext ctx = (SelectionContext) context.getParent();
        PsrvClient client = PsrvClient.get(this);
  
        String groupId = (String) context.getOption("groupId");
        // Both predicates are joined with and, so an instance must satisfy the parent selection
        // and the groupId filter; groupId is passed as given, null when -groupId is absent.
        Map<String, Map> instances = SearchTools.listInstances(client, ctx.getPredicate(client).and(ctx.getPredicate(client, Collections.singletonMap("groupId", groupId))));
        
        // The template is read once and reused for every instance.
        String format=(String)context.getOption("format");
        
        // Output order is the iteration order of the map returned by listInstances.
        instances.forEach((id, instance) -> showInstance(instance,format));
    }
    
    private void showInstance(Map map,String format) {
        // Without -format, each line pads the id to 16 characters and then shows the name.
        if (format != null)
            println(new MapVariableResolver(map).evaluate(format));
        else
            printf("%-16s: %s\n", map.get("id"), map.get("name"));
    }
   
}
