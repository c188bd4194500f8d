/*
 * Implements macro show, which lists all macros or shows the named ones, either as raw JSON or as
 * formatted text. With no arguments the whole macro list is fetched in one request; with arguments
 * each macro is fetched separately by id. The private show helper formats one macro map and prints
 * the script body only for macros requested by name.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.List;
import java.util.Map;

@ServerSafe
public class MacroShow extends Command {

    public MacroShow() {
        super("show", false);
        setHelp("List macro(s)");
        addArgument("macro").setRepeatable(true).setOptional(true);
        addOption("--json", new BoolOption("json").setHelp("Display result as json"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/env/macro";
        List<String> args = context.getArguments();
        // json is false when the flag is absent.
        boolean json = context.getBool("json", false);

        if (args.isEmpty()) {
            if (json) {
                printJSON(clt.get(url));
            } else {
                List<Map<String, ?>> list = clt.getList(url);
                // The summary listing leaves out scripts.
                list.forEach(m -> show(m, false));
            }
        } else {
            for (String arg : args) {
                // Each named macro costs its own request; the path is the collection URL plus the
                // argument.
                String path = url + "/" + arg;
                if (json) {
                    printJSON(clt.get(path));
                } else {
                    show(clt.getMap(path), true);
                }
            }
        }
    }

    /**
     * Prints the id, the description only when the map holds a non-null value for it, then
     * required and granted permissions on one line, followed by a separator.
     */
    private void show(Map<String, ?> map, boolean showScript) {
        printf("\nName: %s\n", map.get("id"));
        Object description = map.get("description");
        if (description != null) {
            printf("Desc: %s\n", description);
        }
        printf("Perm: %s required - ", map.get("requiredPermission"));
        printf("%s granted\n", map.get("grantedPermissions"));
        println("-----------------------------------------------------------------");
        // The script and a second separator appear only when showScript is true, which happens for
        // macros named as arguments.
        if (showScript) {
            println(map.get("script"));
            println("-----------------------------------------------------------------");
        }
    }

}
