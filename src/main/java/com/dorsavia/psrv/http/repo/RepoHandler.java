/*
 * Serves read-only repository views. One route returns a combined snapshot of distributions,
 * packages, modules, Ivy resolvers, JVM settings and customers, and others list Ivy organisations,
 * modules and revisions. Another gives market support data for distribution versions relevant to
 * the installed distribution. Revisions come either from Ivy or from the local jar cache
 * directory, depending on a refresh query flag. The market support list merges the newest version
 * of each sub-branch of the installed branch with versions that existing processes use.
 */
package com.dorsavia.psrv.http.repo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.ivy.IvyUtil;

import flak.Query;
import flak.annotations.Compress;
import flak.annotations.Route;
import flak.jackson.JSON;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ivy.core.search.SearchEngine;
import org.apache.ivy.core.settings.IvySettings;

public class RepoHandler extends AbstractHandler {

    /**
     * Plain holder whose public fields Jackson writes as the keys of the JSON object returned by
     * getAllRepo.
     */
    public static class RepoDetail {
        public Collection<DistributionInfo> distributions;
        public Collection<MarketSupport> distributionsMktSupport;

        public Collection<RepoPackage> packages;
        public Collection<ModuleInfo> modules;
        public Collection<IvyResolver> ivyResolvers;
        public Collection<JVMSetting> jvmSettings;
        public Collection<Customer> customers;

    }

    public RepoHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/repository")
    @JSON
    @Compress
    public RepoDetail getAllRepo() {
        RepoDetail e = new RepoDetail();

        e.distributions = repo.getDistributions();
        // Reuses the route method, so this list is empty when no distribution is installed.
        e.distributionsMktSupport = getDistributionMarketSupport();

        e.packages = repo.getPackages();
        e.modules = repo.getAvailableModules();
        e.ivyResolvers = repo.getIvyResolvers().getIvyResolvers();
        e.jvmSettings = repo.getJvmSettingsManager().getSettings();

        e.customers = repo.getCustomerManager().getCustomers();

        return e;
    }

    @Route("/api/repo/organisation")
    @JSON
    public ArrayList<Map<String, Object>> getOrganisations() {
        // A new SearchEngine is built per request over the server's Ivy settings.
        SearchEngine engine = new SearchEngine(srv.ivy.getIvySettings());
        ArrayList<Map<String, Object>> res = new ArrayList<>();

        String[] orgs = engine.listOrganisations();
        // Natural String order, so the sort is case-sensitive and uppercase names come before
        // lowercase ones.
        Arrays.sort(orgs);
        for (String org : orgs) {
            res.add(Maps.mapify("name", org));
        }
        return res;
    }

    @Route("/api/repo/organisation/:org/module")
    @JSON
    public List<Object> getModules(String org) {
        return IvyUtil.listModules(srv.ivy.getIvySettings(), org).stream()
                .map(s -> Maps.mapify("name", s))
                .collect(Collectors.toList());
    }


    @Route("/api/repo/organisation/:org/:module/revision")
    @JSON
    public List<Object> getRevisions(Query q, String org, String module) {
        // Only the exact text "true" turns refresh on; a missing parameter defaults to "false",
        // and values such as "TRUE" or "1" also fall back to the cache listing.
        boolean refresh = q.get("refresh", "false").equals("true");
        // Revisions are sorted newest first with RevisionComparator.REVERSED, and each is wrapped
        // as a map with a single "rev" key.
        return getRawRevs(org, module, refresh)
                .sorted(RevisionComparator.REVERSED)
                .map(rev -> Maps.mapify("rev", rev))
                .collect(Collectors.toList());
    }

    // refresh queries Ivy; otherwise the local jar cache directory is listed
    private Stream<String> getRawRevs(String org, String module, boolean refresh) {
        if (refresh) {
            IvySettings settings = srv.ivy.getIvySettings();
            return IvyUtil.listRevisions(settings, org, module).stream();
        } else {
            // Base and target are both normalised so that an org or module such as ".." that
            // climbs above the cache root fails the startsWith check and yields no revisions.
            Path base = srv.opt.getPsrvJarCache().toPath().toAbsolutePath().normalize();
            Path dir = base.resolve(org).resolve(module).normalize();
            if (!dir.startsWith(base)) {
                return Stream.empty();
            }
            // File.list returns null when the path is missing or is not a directory, which gives
            // an empty stream; otherwise every entry name in the directory counts as a revision.
            String[] revs = dir.toFile().list();
            return revs != null ? Stream.of(revs) : Stream.empty();
        }
    }

    @JSON
    @JsonSerialize
    @Route("/api/repository/distributionsMktSupport")
    public Collection<MarketSupport> getDistributionMarketSupport() {
        InstalledDistrib installed = env.getInstalledDistrib();
        if(installed == null) {
        	return Collections.emptyList();
        }
    	DistributionInfo dis = repo.getDistribution(installed.getId());
        Stream<String> candidates = filterVersions(dis.getVersionStringsUnsorted(), installed.getVersion()).stream();
        // Process is fully qualified to avoid java.lang.Process; only non-null versions that the
        // repository still holds for the installed distribution id are kept.
        Stream<String> inUse = env.streamProcesses().map(com.dorsavia.psrv.repo.Process::getDistributionVersion).filter(Objects::nonNull).filter(v -> repo.hasDistribution(installed.getId(), v));
        // distinct drops a version that is both a candidate and in use, and each remaining version
        // is mapped to its market support data computed against env.
        return Stream.concat(candidates, inUse).distinct()
                .map(dis::getVersion)
                .map(v -> new MarketSupport(v.getVersion(), v.getMarketSupport(env)))
                .collect(Collectors.toList());
    }

    // keeps the newest version of each x.y.z sub-branch within the installed x.y branch
    static Collection<String> filterVersions(Collection<String> versions, String installed) {
        // Maps each x.y.z sub-branch key to the newest version seen so far.
        HashMap<String, String> subBranches = new HashMap<>();
        String branch = installed.replaceAll("^(\\d+)\\.(\\d+)\\..*", "$1.$2.");
        for (String version : versions) {
            if (version.startsWith(branch)) {
                String sub = version.replaceAll("^(\\d+)\\.(\\d+)\\.(\\d+)\\..*", "$1.$2.$3");
                String prev = subBranches.computeIfAbsent(sub, s -> version);
                if (RevisionComparator.INSTANCE.isNewer(version, prev)) {
                    subBranches.put(sub, version);
                }
            }
        }
        // Returns the HashMap's values view, which has no defined order.
        return subBranches.values();
    }

    /**
     * Jackson serialises this through its getters as id and data.
     */
    private static class MarketSupport {
        private final String id;
        private final Map<String, Config> data;

        public String getId() {
            return this.id;
        }
        public Map<String, Config> getData() {
            return this.data;
        }

        MarketSupport(String id, Map<String, Config> data) {
            this.id = id;
            this.data = data;
        }
    }

}
