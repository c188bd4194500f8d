/*
 * Builds the list of package deltas between two environments. It walks the after environment's
 * installed groups in the order from getSortedPackages, one progress step each, and keeps a delta
 * for each new group and for each existing group that changed. It then creates an uninstall delta
 * for each group that exists only in before. Callers read the two lists through the getters, and
 * isChanged reports whether either list is non-empty.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.fs.FSEnvInstance;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class PackagesDelta {

    private final List<PackageDelta> updated = new ArrayList<>();
    private final List<PackageDelta> deleted = new ArrayList<>();

    PackagesDelta(Repository repo, Environment before, Environment after, GenOptions opt, ActivityManager act, Schema processSchemaAfter) {

        // Only after groups drive the progress count, so deletions do not advance the activity
        // steps.
        List<ProcessGroup> installedPackages = getSortedPackages(after);

        act.setStepCount(installedPackages.size());

        for (ProcessGroup grp : installedPackages) {
            act.step(1);
            act.progress("Analyzing package %s", grp.getPackageId());

            ProcessGroup prev = before.getGroup(grp.getId(), false);

            // New groups are kept whether or not their delta reports a change.
            if (prev == null) {
                updated.add(new PackageDelta(repo, opt, before, after, null, grp, processSchemaAfter));
                continue;
            }

            PackageDelta delta = new PackageDelta(repo, opt, before, after, prev, grp, processSchemaAfter);
            if (delta.isChanged()) {
                updated.add(delta);
            }
        }

        // deleted packages
        for (ProcessGroup prev : before.getInstalledPackages()) {
            // A group missing from after by id becomes a delta with a null after group, which
            // PackageDelta treats as an uninstall.
            if (after.getGroup(prev.getId(), false) == null) {
                deleted.add(new PackageDelta(repo, opt, before, after, prev, null, processSchemaAfter));
            }
        }
    }

    /**
     * Sums the plugin counts of every model instance per package id and sorts groups ascending by
     * that sum, breaking ties by group id; for example, package A with instances holding 2 and 1
     * plugins scores 3 and sorts after package B with none, which scores 0. Groups of the same
     * package share one count, and the cast needs each model to be an FSEnvInstance.
     */
    private List<ProcessGroup> getSortedPackages(Environment env) {
        HashMap<String, AtomicInteger> deps = new HashMap<>();
        env.streamModels().forEach(m -> {
            FSEnvInstance i = (FSEnvInstance) m;
            getCount(deps, i.getPackageId()).addAndGet(i.getPluginIds().size());
        });
        ArrayList<ProcessGroup> groups = new ArrayList<>(env.getInstalledPackages());
        groups.sort((g1, g2) -> {
            int c1 = getCount(deps, g1.getPackageId()).get();
            int c2 = getCount(deps, g2.getPackageId()).get();
            if (c1 == c2) {
                return g1.getId().compareTo(g2.getId());
            }
            return c1 - c2;
        });
        return groups;
    }

    @NotNull
    private static AtomicInteger getCount(HashMap<String, AtomicInteger> deps, String packageId) {
        // Creates a zero counter on first lookup, so packages with no models score 0, and the
        // comparator may add entries as it runs.
        return deps.computeIfAbsent(packageId, k -> new AtomicInteger());
    }

    public boolean isChanged() {
        return !updated.isEmpty() || !deleted.isEmpty();
    }

    public List<PackageDelta> getUpdated() {
        return updated;
    }

    public List<PackageDelta> getDeleted() {
        return deleted;
    }


}
