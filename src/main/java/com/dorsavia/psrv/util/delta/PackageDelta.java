/*
 * Computes what changed for one process group between a before and an after environment, doing all
 * the work in the constructor. With an after group it compares module instances and then
 * processes; with no after group it only marks the package deleted, and in both cases it then sets
 * the enabled or disabled flags. For a group that is new, with no before group, it previews
 * installing the after package version into the before environment and uses the preview's
 * processes and instances, carrying preview ids and names, as the baseline. Changed items land in
 * maps keyed by after id, which callers read through the getters and summarise with isChanged.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.CompositeInstance;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSProcess;
import com.dorsavia.psrv.repo.fs.RepoInstanceImpl;
import com.dorsavia.psrv.repo.impl.InstallPreview;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.delta.cli.Phase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.stream.Stream;

public class PackageDelta {
    private static final Log log = Logging.get(PackageDelta.class);
    private final Repository repo;
    private final GenOptions opt;
    private final Environment envBefore;
    private final Environment envAfter;
    private final ProcessGroup before;
    /**
     * Set when at least one instance or process delta is stored; not set by enable, disable or
     * clone deletion, which isChanged checks on their own.
     */
    private boolean added;
    private boolean updated;
    private boolean deleted;
    /**
     * Install properties of the after group; stays null for an uninstall.
     */
    private Config installProps;
    private boolean enabled;
    private boolean disabled;
    /**
     * Only changed instances, keyed by after instance id; filtered again by phase in
     * getUpdatedInstances.
     */
    private final HashMap<String, InstanceDelta> updatedInstances = new HashMap<>();
    private final HashMap<String, ProcessDelta> updatedProcesses = new HashMap<>();
    /**
     * Ids of duplicated processes in the before group that envAfter no longer has; filled only for
     * existing groups.
     */
    private final ArrayList<String> deletedProcessClones = new ArrayList<>();
    private String packageId;
    private String groupId;
    private Schema processSchemaAfter;

    /**
     * Either group may be null, but not both: a null after means uninstall, which reads ids from
     * before, and a null before means a new install.
     */
    public PackageDelta(Repository repo, GenOptions opt, Environment envBefore, Environment envAfter, ProcessGroup before, ProcessGroup after, Schema processSchemaAfter) {
        this.repo = repo;
        this.opt = opt;
        this.envBefore = envBefore;
        this.envAfter = envAfter;
        this.before = before;
        this.processSchemaAfter = processSchemaAfter;
        if (after != null) {
            compareGroups(before, after);
        } else {
            uninstall(before);
        }
        // Runs on every path but returns at once for an uninstall, so a deleted package is never
        // flagged enabled or disabled.
        checkEnabled(before, after);
        // Each branch of compareGroups and uninstall sets both ids, so this holds unless a group
        // returns null ids.
        assert packageId != null && groupId != null;
    }

    private void checkEnabled(ProcessGroup before, ProcessGroup after) {
        if (after == null) return;
        // A new group that is installed disabled also counts as disabled, because a null before
        // passes this test.
        if (!after.isEnabled() && (before == null || before.isEnabled())) {
            disabled = true;
        }
        // Only a flip from disabled to enabled on an existing group counts; a new enabled group
        // leaves the flag false.
        if (after.isEnabled() && before != null && !before.isEnabled()) {
            enabled = true;
        }
    }

    private void uninstall(ProcessGroup before) {
        deleted = true;
        packageId = before.getPackageId();
        groupId = before.getId();
    }

    private void compareGroups(ProcessGroup before, ProcessGroup after) {
        installProps = after.getInstallProps();

        // Ids come from before when it exists, so an existing group keeps its before package and
        // group ids.
        if (before == null) {
            added = true;
            packageId = after.getPackageId();
            groupId = after.getId();
        } else {
            packageId = before.getPackageId();
            groupId = before.getId();
        }

        InstallPreview preview = null;
        // The preview is built only for new groups, from after's package version and install
        // properties, so that preview ids and names can serve as the baseline.
        if (before == null) {
            VersionedPackage vp = repo.getPackage(after.getPackageId()).getVersion(after.getVersion());
            preview = envBefore.previewInstallPackage(vp, installProps);
        }

        compareInstances(before, after, preview);
        compareProcesses(before, after, preview);
    }

    private void compareProcesses(ProcessGroup before, ProcessGroup after, InstallPreview preview) {

        // Walks the after group's processes as envAfter lists them; plugin processes are skipped
        // here.
        for (Process ps : envAfter.getProcesses(after)) {
            if (ps.getType().isPlugin()) {
                continue;
            }

            Process prev;
            // An existing group matches by the same id in envBefore; a new group matches through
            // the install preview instead.
            if (before != null) {
                prev = envBefore.getProcess(ps.getId(), false);
            } else {
                prev = getProcessPreview(ps, preview);
            }

            // Clones
            if (prev == null) {
                // A clone with no match by id is compared with the original of the same key; for a
                // new group findOriginal returns null because before is null.
                if (ps.isDuplicated()) {
                    prev = findOriginal(ps);
                } else if (ps.getType() == ProcessType.CONTAINER_BACKUP) {
                    // A backup with no predecessor is compared with a copy of itself that lacks
                    // host id and port, so only those two settings, plus anything the schema
                    // defaults differ on, show as changes.
                    prev = defaultBackupProcess(ps);
                }
            }

            if (prev != null) {
                ProcessDelta delta = new ProcessDelta(prev, ps, processSchemaAfter);
                if (delta.isChanged()) {
                    updatedProcesses.put(ps.getId(), delta);
                    updated = true;
                }
            } else {
                // A process with no baseline is only logged; no added-process delta is recorded.
                log.warn("Process not found in previous env: %s", ps.getId());
            }
        }

        if (before != null) {
            for (Process ps : before.getProcesses()) {
                if (ps.getType().isPlugin()) {
                    continue;
                }
                // Only duplicated processes are recorded as deleted clones; a removed process that
                // is not a clone is not recorded here.
                if (!envAfter.hasProcessId(ps.getId()) && ps.isDuplicated()) {
                    deletedProcessClones.add(ps.getId());
                }
            }
        }
    }

    private Process getProcessPreview(Process ps, InstallPreview preview) {
        // Matches by key in the previewed package; preview must be non-null, which holds because
        // this is only reached when before is null.
        Process prev = preview.getPackage().getProcessByKey(ps.getKey());
        InstallPreview.IPItem item = preview.getByKey(ps.getKey());
        // Only when both the package process and the preview entry exist is a copy renamed to the
        // preview id and name; with no entry the package process comes back as it is, and with no
        // package process the result is null.
        if (prev != null && item != null) {
            prev = prev.copy();
            ((FSProcess) prev).setId(item.id);
            prev.setName(item.name);
        }
        return prev;
    }

    @SuppressWarnings("unchecked")
    private Process defaultBackupProcess(Process ps) {
        // The copy keeps every setting of the backup except host id and port, so a new backup is
        // diffed against itself without those two values.
        Process prev = ps.copy();
        Config cfg = prev.asConfig();
        S.Process.HOST_ID.remove(cfg);
        S.Process.PORT.remove(cfg);
        return prev;
    }

    private void compareInstances(ProcessGroup before, ProcessGroup after, InstallPreview preview) {
        // The true flag is passed to getModuleInstances as given; each instance it returns is
        // compared whether or not it changed.
        for (EnvInstance mi : envAfter.getModuleInstances(after, true)) {
            if (log.isDebugEnabled()) {
                log.debug("Comparing instance %s", mi.getId());
            }
            // find matching instance from prev version
            CompositeInstance prev = null;
            // For an existing group, matching is by the same id; a clone with no such id falls
            // back to findOriginal.
            if (before != null) {
                prev = envBefore.getModuleInstance(mi.getId(), false);
                if (prev == null && mi.isDuplicated()) {
                    prev = findOriginal(mi);
                }
            }

            // For a new group, the install preview supplies the baseline; a null prev can still
            // reach InstanceDelta when neither source matches.
            if (prev == null && preview != null) {
                prev = getInstancePreview(mi, preview);
            }

            Process processAfter = envAfter.getProcess(mi.getContainerId());
            // Cloned means the after instance is a duplicate and its baseline is not, which holds
            // when the baseline was found through findOriginal or the preview.
            boolean cloned = mi.isDuplicated() && prev != null && !prev.isDuplicated();
            // Reads the container process from the after group, so each instance's container must
            // be a process of that group.
            boolean parentCloned = after.getProcess(mi.getContainerId()).isDuplicated();
            InstanceDelta delta = new InstanceDelta(envBefore, envAfter, opt, processAfter, prev, mi, cloned, parentCloned);
            // Stored when changed for a null phase; per-phase filtering is left to
            // getUpdatedInstances.
            if (delta.isChanged(null)) {
                updatedInstances.put(mi.getId(), delta);
                updated = true;
            }
        }
    }

    private CompositeInstance getInstancePreview(EnvInstance mi, InstallPreview preview) {
        // Same key matching as getProcessPreview, but for instances; the rename passes false as
        // its second argument.
        RepoInstance prev = preview.getPackage().getInstanceByKey(mi.getKey());
        InstallPreview.IPItem item = preview.getByKey(mi.getKey());
        if (prev != null && item != null) {
            try {
                prev = prev.copy();
                prev.setName(item.name, false);
                ((RepoInstanceImpl) prev).setId(item.id);
            } catch (Exception e) {
                log.error(e, "Error while computing name of instance %s", prev.getId());
            }
        }
        return prev;
    }

    /**
     * Tries three sources in turn: the original named by the duplicate id in envBefore, then any
     * envBefore instance with the same key, then the template that CSUtil resolves from envAfter.
     */
    private CompositeInstance findOriginal(EnvInstance mi) {
        CompositeInstance res = null;
        if (envBefore != null) {
            // my original
            String id = mi.getDuplicateId();
            if (id != null) {
                res = envBefore.getModuleInstance(id, false);
            }
            if (res == null) {
                // any from cloned instances
                res = envBefore.getModuleInstanceWithKey(mi.getKey());
            }
        }
        if (res == null) {
            // template
            res = CSUtil.getTemplate(envAfter, envAfter, repo, mi);
        }
        return res;
    }

    /**
     * Returns the first non-duplicated process in the before group that has the same key, or null
     * for a new group.
     */
    private Process findOriginal(Process ps) {
        if (before == null) {
            return null;
        }
        return before.streamProcesses()
                .filter(p -> p.getKey().equals(ps.getKey())
                                && !p.isDuplicated())
                .findFirst().orElse(null);
    }

    /**
     * The same stored delta can be reported in one phase and not in another, since isChanged is
     * asked again per phase.
     */
    public Stream<InstanceDelta> getUpdatedInstances(Phase phase) {
        return updatedInstances.values().stream().filter(i -> i.isChanged(phase));
    }

    public Collection<ProcessDelta> getUpdatedProcesses() {
        return updatedProcesses.values();
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * Ignores added and deleted, so a new package with no differences reports false here;
     * PackagesDelta keeps new groups without asking.
     */
    public boolean isChanged() {
        return updated || enabled || disabled || !deletedProcessClones.isEmpty();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Config getInstallProps() {
        return installProps;
    }

    public ArrayList<String> getDeletedProcessClones() {
        return deletedProcessClones;
    }
}
