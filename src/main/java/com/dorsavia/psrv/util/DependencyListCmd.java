/*
 * Command-line tool that boots a temporary process server via CmdUtil.makePsrv and loads one
 * distribution version, the latest when none is given. It resolves the distribution's packages and
 * collects the dependencies computed for every module instance of those packages. In DEP_LIST
 * format it builds an org to name to revision map, optionally restricted to one customer's
 * packages. In REPO_JSON format it builds the distribution's safe version plus a map from
 * repository key to revision. main writes the result as pretty-printed JSON to the output file,
 * and newerRevision decides which revision is kept when several dependencies share a key.
 */
package com.dorsavia.psrv.util;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.FilePty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.cfg.argparse.ArgParser;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Dumps the dependencies of a given distribution version (optionally for one customer) as JSON,
 * either as a dependency list or as a repository version lock.
 */
public class DependencyListCmd {
    private static final Log log = Logging.get(DependencyListCmd.class);

    /**
     * Command-line options parsed against this schema. outputFile is required, the format defaults
     * to DEP_LIST, and external dependencies are excluded unless includeExternals is set.
     */
    public interface Params extends Settings {
        StringPty SELECTED_DISTRIB = P.p("selectedDistribution").def("HMM").str();
        StringPty SELECTED_DISTRIB_VERSION = P.p("selectedDistributionVersion").str();
        StringPty SELECTED_CUSTOMER = P.p("selectedCustomer").str();
        BoolPty INCLUDE_EXTERNALS = P.p("includeExternals").def(false).bool();
        FilePty OUTPUT = P.p("outputFile").reqd().file();
        EnumPty<OutputFormat> FORMAT = P.p("format").def(OutputFormat.DEP_LIST).from(OutputFormat.class);
    }

    public static void main(String[] args) {
        ArgParser parser = new ArgParser(USAGE, Schema.create(Params.class));
        Config cfg = parser.parse(args).getConfig();
        try {
            ObjectWriter writer = JsonUtils.MAPPER.writerWithDefaultPrettyPrinter();
            Map map = getDepList(cfg);
            writer.writeValue(cfg.get(Params.OUTPUT), map);
        } catch (Exception e) {
            log.error("Could not fetch dependency versions: " + e, e);
        } finally {
            // The process exits with status 0 whether the dump succeeded or only an error was
            // logged.
            System.exit(0);
        }
    }

    private static final String USAGE = StringUtils.join("\n", new String[]{
            "This tool dumps a set of Java dependencies found for a given distribution version, optionally for a specific client. Sample usage:",
            "",
            "    $ java -cp /path/to/psrv.jar " + DependencyListCmd.class.getName() + " -outputFile /tmp/abc.txt -selectedDistributionVersion 3.20.5 [-selectedCustomer QA]",
            "",
            "or",
            "    $ java -cp /path/to/psrv.jar " + DependencyListCmd.class.getName() + " -format REPO_JSON"
    });

    private static Map getDepList(Config cfg) throws Exception {
        return CmdUtil.makePsrv(cfg, psrv -> {
            String distributionVersion = cfg.get(Params.SELECTED_DISTRIB_VERSION);
            String distribution = cfg.get(Params.SELECTED_DISTRIB);
            Distribution dist = loadVersion(psrv, distribution, distributionVersion);

            OutputFormat type = Params.FORMAT.get(cfg);
            switch (type) {
                case DEP_LIST:
                    // Checked only for DEP_LIST. REPO_JSON accepts the latest version that
                    // loadVersion already picked when no version was given.
                    if (distributionVersion == null)
                        throw new IllegalStateException("Missing " + Params.SELECTED_DISTRIB_VERSION);
                    return getRevisions(psrv, dist, cfg.get(Params.SELECTED_CUSTOMER), cfg.get(Params.INCLUDE_EXTERNALS));
                case REPO_JSON:
                    // The result has the shape {"build": {"version": <safe version>}, "versions":
                    // {<repo key>: <revision>, ...}}.
                    return Maps.mapify(
                            "build", Maps.mapify(
                                    "version", dist.getSafeVersion()
                            ),
                            "versions", getVersionLocks(dist));

                default:
                    throw new IllegalStateException("Unknown type: " + type);
            }
        });
    }

    private static Map<String, String> getVersionLocks(Distribution dist) {
        // Two org ids map to fixed repository keys. Any other org loses one of two leading package
        // prefixes; for example, an org made of one of those prefixes followed by "fix" becomes
        // "fix".
        Function<Dependency, String> repoKeyMapper = dep -> {
            switch (dep.getOrg()) {
                case "hsoft.horizontrader":
                    return "horizontrader";
                case "hsoft.algotrader":
                    return "horizonalgo";
            }
            return dep.getOrg().replaceAll("^com\\.hsoft\\.", "")
                    .replaceAll("^com\\.ingalys\\.", "");
        };

        return dist.getPackages().stream()
                .flatMap(pkg -> pkg.getModuleInstances(dist).stream())
                .flatMap(module -> dist.getComputedDeps(module).getDeps().stream())
                .filter(dep -> dep.getOrg().matches(".*(ingalys|hsoft).*"))
                .collect(Collectors.toMap(
                        repoKeyMapper,
                        Dependency::getRevision,
                        DependencyListCmd::newerRevision,
                        TreeMap::new)
                );
    }

    private static Map<String, Map<String, String>> getRevisions(ProcessServer psrv, Distribution dist, String customer,
                                                                 boolean includeExternals) {
            // Built once per call, so the customer lookup is not repeated for each package.
            Predicate<VersionedPackage> packageFilter = makePackageFilter(psrv, customer);
            return dist.getPackages().stream()
                    .filter(packageFilter)
                    .flatMap(pkg -> pkg.getModuleInstances(dist).stream())
                    .flatMap(module -> dist.getComputedDeps(module).getDeps().stream())
                    .filter(dep -> includeExternals || dep.getOrg().matches(".*(ingalys|horizon|hsoft).*"))
                    .collect(Collectors.groupingBy(
                            Dependency::getOrg,
                            TreeMap::new,
                            Collectors.toMap(
                                    Dependency::getName,
                                    Dependency::getRevision,
                                    DependencyListCmd::newerRevision,
                                    TreeMap::new)));
    }

    protected static Predicate<VersionedPackage> makePackageFilter(ProcessServer psrv, String customer) {
        // A null customer accepts every package; otherwise the customer's distribution decides by
        // package id.
        if (customer == null) return x -> true;
        CustomerDistrib cd = psrv.getRepository().getCustomerManager().getCustomer(customer).getDistribution();
        return p -> cd.acceptsPackage(p.getPackageId());
    }

    protected static Distribution loadVersion(ProcessServer psrv, String distribution, String version) {
        FSRepository repo = psrv.getRepository();
        DistributionInfo info = repo.getDistribution(distribution);
        Distribution dist = version == null ? info.getLatestVersion() : info.getVersion(version);
        // Resolution runs here, before getRevisions or getVersionLocks read getComputedDeps; DUMMY
        // is passed as the activity.
        psrv.modResolver.ensureProperlyResolved(ActivityManager.DUMMY, dist.getPackages(), dist);
        return dist;
    }

    protected static String newerRevision(String old, String candidate) {
        // Merge function for duplicate keys. It keeps old, the value already stored, when
        // RevisionComparator.isNewer(old, candidate) is true, and takes candidate otherwise.
        return RevisionComparator.INSTANCE.isNewer(old, candidate) ? old : candidate;
    }
}
