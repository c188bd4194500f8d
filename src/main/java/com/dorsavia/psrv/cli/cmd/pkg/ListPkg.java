/*
 * Lists repository packages together with the ids of the groups installed from them. It loads all
 * packages and all groups and indexes the groups by packageId. It then filters by installed or
 * uninstalled state when there are no arguments, or by exact package id when there are.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@ServerSafe
public class ListPkg extends Command {

    public ListPkg() {
        super("list", false);
        addOption(new BoolOption("uninstalled"));
    }

    @Override
    @SuppressWarnings({"unchecked","UnnecessaryLocalVariable"})
    protected void selfExecute(ParseContext context) throws Exception {
        boolean uninstalled = context.getBool("uninstalled", false);

        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        Stream<Map> packages = clt.getJSON("/api/repository/package", List.class).stream();
        // A package with no groups has no key in this map, so get returns null, and that null
        // marks the package as uninstalled below.
        Map<Object, List<Map>> groups = getGroupsByPackageId(clt);

        if( context.getArgumentCount() == 0 ) {
            if (uninstalled) {
                packages = packages.filter(p -> groups.get(p.get("id")) == null);
            } else {
                packages = packages.filter(p -> groups.get(p.get("id")) != null);
            }
        } else {
            // When package ids are given, the -uninstalled flag is ignored and matching uses
            // exact, case-sensitive equality.
            List<String> args = context.getArguments();
            packages = packages.filter(p -> args.contains(p.get("id")));
        }

        packages.forEach(p -> logPackage(p, groups.get(p.get("id"))));
    }

    public static Map<Object, List<Map>> getGroupsByPackageId(SimpleClient clt) throws IOException {
        return ((List<Map>) clt.getJSON("/api/env/group", List.class)).stream()
                        .collect(Collectors.groupingBy(g -> g.get("packageId")));
    }

    /**
     * Indexes groups by their own id; duplicate ids would make toMap throw IllegalStateException.
     */
    public static Map<String, Map> getGroups(SimpleClient clt) throws IOException {
        Stream<Map> stream = clt.getJSON("/api/env/group", List.class).stream();
        return stream.collect(Collectors.toMap(g -> (String) g.get("id"), g -> g));
    }

    /**
     * Prints "pkgA: (uninstalled)" for a null list, or e.g. "pkgA: group ids = g1 g2" for a
     * package with two groups.
     */
    private void logPackage(Map p, List<Map> installed) {
        if (installed == null) {
            println(p.get("id") + ": (uninstalled)");
        } else {
            println(p.get("id") + ": group ids = " +
                    installed.stream().map(g -> (String) g.get("id")).collect(Collectors.joining(" ")));
        }
    }
}
