/*
 * Turns command arguments that are name=value selectors into instance ids by querying the server,
 * and leaves plain ids untouched. resolveInstances walks the list and passes each selector to
 * resolveInstance. That method builds an option map and asks SearchTools for the matching
 * instance.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResolveInstanceUtil {

    private ResolveInstanceUtil() {}

    /**
     * Rewrites the given list in place and returns that same list, so each id keeps its original
     * position; e.g. ["i1", "name=web"] becomes ["i1", <id of web>].
     */
    static List<String> resolveInstances(SelectionContext ctx,
                                         PsrvClient psrv,
                                         List<String> arguments) throws IOException {
        for( int i=0; i<arguments.size(); i++ ) {
            String id = arguments.get(i);
            // if unresolved name=value, then convert to id
            if( id.contains("=")) {
                arguments.set(i, resolveInstance(ctx, psrv, id));
            }
        }
        return arguments;
    }

    // kvs is a list of name=value pairs separated by '&'
    private static String resolveInstance(SelectionContext ctx,
                                          PsrvClient psrv,
                                          String kvs) throws IOException {
        Map<String,Object> options = new HashMap<>();
        for( String kv : kvs.split("&")) {
            // The limit of 2 keeps any further '=' inside the value, so "tag=a=b" maps tag to
            // "a=b".
            String[] tok = kv.split("=", 2);
            options.put(tok[0], tok[1]);
        }
        // The selection context turns the option map into a predicate for the search on the
        // instance endpoint, and only the "id" field of the found object is returned.
        return (String) SearchTools.getObject(psrv, "/api/env/instance", ctx.getPredicate(psrv, options), true).get("id");
    }
}
