/*
 * Implements listing the versions of one extension. SearchTools returns the version records for
 * the given ID, optionally limited by the conflicts predicate. Each record is printed in short or
 * long form, and " - Default version" is appended when -d is set and the record is flagged
 * default.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@ServerSafe
public class ListExtensionVersions extends Command {

    public ListExtensionVersions() {
        super("listVersions", false);
        addArgument("extId");
        addOption("-l", new BoolOption("long").setHelp("Display detailed information"));
        addOption("-d", new BoolOption("default").setHelp("Display default version"));
        addOption("-c", new BoolOption("conflicts").setHelp("Only show versions having conflicts"));
        setHelp("List all installed versions of the given extension");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String extId = context.getArgument("extId");
        PsrvClient client = PsrvClient.get(this);
        boolean longOutput = context.getBool("long", false);
        boolean defaultVersionOutput = context.getBool("default", false);
        boolean onlyConflicts = context.getBool("conflicts", false);

        // The versions come back as a Set of maps, so the print order is whatever order that set
        // yields.
        Set<Map<String, Object>> versions = SearchTools.listExtensionVersions(client, extId, filterConflicts(onlyConflicts));
        versions.forEach(version -> {
            String defaultVersion = "";
            // The record's default entry is compared with true using equals, so only a Boolean
            // true adds the marker.
            if (defaultVersionOutput && version.get("default").equals(true))
                defaultVersion = " - Default version";
            // The marker is joined into the format string itself, for example "%-16s: %-7s - %s -
            // Default version\n". It has no percent sign, so the three placeholders still line up
            // with the three arguments.
            if (longOutput)
                printf("%-16s: %-7s - %s"+ defaultVersion + "\n", version.get("id"), version.get("version"), version.get("distribVersion"));
            else
                println(version.get("version") + defaultVersion);
        });
    }

    /**
     * This is the same rule as the extension list: everything passes without -c, otherwise each
     * record's hasConflicts value decides.
     */
    private Predicate<Map<String, Object>> filterConflicts(boolean onlyConflicts) {
        if (!onlyConflicts)
            return __ -> true;
        return version -> (Boolean)version.get("hasConflicts");
    }
}
