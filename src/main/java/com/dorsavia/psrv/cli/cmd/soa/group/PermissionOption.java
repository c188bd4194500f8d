/*
 * Collects repeated permission values of one option into a list of maps kept in the parse context
 * under the option's name. Each occurrence consumes one token and appends a map with "name", plus
 * "argument" and "transitive" set to "true" when a colon part is present.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Option;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class PermissionOption extends Option
{

    public PermissionOption(String name)
    {
        super(name);
    }

    @Override
    public int parse(ParseContext context, List<String> args, int index)
    {
        onArgument(context,args.get(index));
        // Exactly one token, the one at index, is consumed; the returned count tells the parser
        // how far to advance.
        return 1;
    }

    // Accepts "name" or "name:argument"; each value is appended to the option's list
    protected void onArgument(ParseContext context, String kv)
    {
        List<Map<String,String>> props = (List<Map<String,String>>)context.getOption(name);
        // The first occurrence creates the list; later ones append, so repeating the option
        // accumulates entries.
        if (props == null) {
            props = new ArrayList<Map<String,String>>();
            context.getOptions().put(name, props);
        }
        String name,argument;
        int pos = kv.indexOf(':');
        // The test is pos > 0, so a leading colon stays in the name, e.g. ":x" gives name ":x" and
        // no argument.
        if (pos > 0) {
            name = kv.substring(0,pos);
            argument = kv.substring(pos+1);
            // A second colon is rejected: "read:a:b" throws, while "read:a" yields name "read" and
            // argument "a".
            if (argument.contains(":")) {
                throw new IllegalArgumentException("Invalid permission format");
            }
        }
        else {
            name = kv;
            argument = null;
        }
        Map<String,String> map = new HashMap<>();
        map.put("name",name);
        if (argument != null) {
            map.put("argument",argument);
            map.put("transitive", "true");
        }
        props.add(map);
    }
}
