/*
 * Builds a patch CfgDistribContents that holds only what a cloned distribution changed relative to
 * its release: package rules and version locks flagged as modified, plus added or changed
 * variants. Removed variants are reported in the log but not recorded in the patch.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Objects;

public class DistribPatchUtil {
    private static final Log log = Logging.get(DistribPatchUtil.class);

    private static boolean isEqual(PackageRule a, PackageRule b) {
        // Rules match only when all three flags and the package id, class and version agree.
        return a.isInstalledByDefault() == b.isInstalledByDefault() &&
                a.isOneRequired() == b.isOneRequired() &&
                a.isRequired() == b.isRequired() &&
                Objects.equals(a.getPackageId(), b.getPackageId()) &&
                Objects.equals(a.getPackageClass(), b.getPackageClass()) &&
                Objects.equals(a.getVersion(), b.getVersion());
    }

    private static boolean isEqual(Variant a, Variant b) {
        // Variants are compared only by name and description.
        return Objects.equals(a.getName(), b.getName()) &&
                Objects.equals(a.getDescription(), b.getDescription());
    }

    public static CfgDistribContents diff(Release rel, DistribContents before, DistribClone after, Repository repo) {
        Config cfg = Configs.create();
        cfg.setSchema(S.DistribContents._SCHEMA);
        CfgDistribContents c = new CfgDistribContents(cfg, repo);
        for (PackageRule pr : after.getPackageRules()) {
            if (pr.isModified()) {
                // The modified flag is cleared on the clone's own entry before copying, so the
                // patch does not carry it and the clone no longer reports the entry as modified.
                S.PackageRule.IS_MODIFIED.remove(pr.asConfig());
                c.setPackageRule(pr);
            }
        }
        for (VersionLock lock : after.getVersionLocks()) {
            if (lock.isModified()) {
                S.VersionLock.IS_MODIFIED.remove(lock.asConfig());
                c.addVersionLock(lock);
            }
        }
        // Variants are paired by name between release and clone, then compared with isEqual to
        // sort them into added, updated and removed.
        PatchUtil.Delta<Variant> vr = PatchUtil.diff(rel.getVariants(), after.getVariants(),
                r -> rel.getVariant(r.getName(), false),
                r -> after.getVariant(r.getName()), DistribPatchUtil::isEqual);
        vr.added.forEach(c::addVariant);
        // Updated variants are written with the same call as added ones, so the patch stores the
        // clone's full variant either way.
        vr.updated.forEach(c::addVariant);
        if (!vr.removed.isEmpty()) {
            log.warn("Ignoring removed variants: %s", vr.removed);
        }
        return c;
    }

}
