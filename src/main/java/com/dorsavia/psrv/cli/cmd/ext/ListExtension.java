/*
 * Implements extension listing. SearchTools returns extensions in a map keyed by ID, filtered by a
 * predicate built from the conflicts flag. Each entry is then printed either as its bare ID or as
 * a padded line with the ID, version and distribution version.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.Map;
import java.util.function.Predicate;

@ServerSafe
public class ListExtension extends Command {
    public ListExtension() {
        super("list", false);
        setHelp("List extensions");
        addOption("-l", new BoolOption("long").setHelp("Display detailed information"));
        addOption("-c", new BoolOption("conflicts").setHelp("Only show extensions having conflicts"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        PsrvClient client = PsrvClient.get(this);
        boolean longOutput = context.getBool("long", false);
        boolean onlyConflicts = context.getBool("conflicts", false);

        Map<String, Map> map = SearchTools.listExtensions(client, filterConflicts(onlyConflicts));
        map.forEach((id, ext) -> {
            // Long output pads the ID to 16 columns and the version to 7, for example "ext1
            // : 1.2     - 3.0".
            if (longOutput)
                printf("%-16s: %-7s - %s\n", ext.get("id"), ext.get("version"), ext.get("distribVersion"));
            else
                println(id);
        });
    }

    /**
     * Without -c every extension passes. With -c, the extension's hasConflicts value is cast to
     * Boolean and used as the result.
     */
    private Predicate<Map> filterConflicts(boolean onlyConflicts) {
        if (!onlyConflicts)
            return __ -> true;
        return ext -> (Boolean)ext.get("hasConflicts");
    }
}
